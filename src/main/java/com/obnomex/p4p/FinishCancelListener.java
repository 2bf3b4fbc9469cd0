/*
 * Finishes the held activity when the dialog it is attached to is cancelled; the dialog argument
 * is ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
	final P4PActivity activity;

	FinishCancelListener(final P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		final P4PActivity a = this.activity;
		a.finish();
	}
}
