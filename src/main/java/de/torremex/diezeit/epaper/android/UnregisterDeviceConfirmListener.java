package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

import com.obnomex.p4p.UnregisterDeviceTask;

/**
 * Confirms unregistering with the flag false; otherwise it matches
 * UnregisterAllDevicesConfirmListener.
 */
final class UnregisterDeviceConfirmListener implements DialogInterface.OnClickListener {
	final SettingsFragments$SettingAppId parent;
	UnregisterDeviceConfirmListener(SettingsFragments$SettingAppId parent) {
		this.parent = parent;
	}
	public final void onClick(DialogInterface dialog, int which) {
		// Progress shows before the task starts.
		parent.activity.showProgress();
		new UnregisterDeviceTask(false, parent).execute();
	}
}
