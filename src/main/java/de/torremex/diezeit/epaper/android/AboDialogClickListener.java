/*
 * Dialog button handler that, whichever button was pressed, runs the enclosing subscription
 * setting's click handler for its back button on the UI thread.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

final class AboDialogClickListener implements DialogInterface.OnClickListener {
	final SettingsFragments$SettingPrintAbo outer;
	AboDialogClickListener(SettingsFragments$SettingPrintAbo outer) {
		this.outer = outer;
	}
	public final void onClick(DialogInterface dialog, int which) {
		this.outer.activity.runOnUiThread(new Runnable() {
			public final void run() {
				outer.onClick(outer.backButton);
			}
		});
	}
}
