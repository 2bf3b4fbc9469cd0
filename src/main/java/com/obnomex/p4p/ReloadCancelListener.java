/*
 * Exits the whole application through the activity's exitApplication when the dialog is cancelled,
 * rather than only finishing the activity.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ReloadCancelListener implements DialogInterface.OnCancelListener {
	final P4PActivity activity;

	ReloadCancelListener(final P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		final P4PActivity a = this.activity;
		a.exitApplication();
	}
}
