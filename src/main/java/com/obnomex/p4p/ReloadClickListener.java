/*
 * Exits the application through the activity's exitApplication on any button of the dialog,
 * whatever the button index.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;

	ReloadClickListener(final P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final  P4PActivity a = this.activity;
		a.exitApplication();
	}
}
