/*
 * Finishes the held activity on any dialog button click; neither the dialog nor the button index
 * is looked at.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;

	FinishClickListener(final P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final P4PActivity a = this.activity;
		a.finish();
	}
}
