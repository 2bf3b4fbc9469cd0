/*
 * Confirm handler for sign-off: it unregisters every registered access check, refreshes the
 * navigation menu, shows a confirmation alert and logs the positive answer.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

import app.access.AccessCheck;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

import java.util.ArrayList;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final ZeitActivity.NavigationMenu parent;
	LogoutConfirmListener(ZeitActivity.NavigationMenu parent) {
		this.parent = parent;
	}
	public final void onClick(DialogInterface dialog, int which) {
		ZeitActivity.NavigationMenu outer = this.parent;
		ArrayList allAccChecks = AccessCheck.getRegistered();

		for(AccessCheck acc : (ArrayList<AccessCheck>) allAccChecks) {
			acc.unregister();
		}

		// The menu is refreshed only after all checks are unregistered, so it is rebuilt from the
		// emptied access state.
		outer.refreshMenu();
		outer.getOuterActivity().showAlertDialog(0, R.string.printAboLogoutConfirmedInfoText, R.string.ok, null);
		AnalyticsTracker.logClick("#sign_off", "app-menu", "pop-up", null, null, "yes");
	}
}
