package com.obnomex.p4p;

import android.os.Bundle;

/**
 * Entry activity which initializes the {@link com.obnomex.p4p.App}.
 *
 */
public class P4PMainActivity extends P4PActivity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate has already built the progress dialog and handled the launch intent
		// before initialization starts.
		App ap=App.getInstance();
		ap.initialize();
	}
}
