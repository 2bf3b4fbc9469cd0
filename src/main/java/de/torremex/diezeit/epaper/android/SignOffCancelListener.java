/*
 * Cancel handler for the sign-off dialog that only logs the negative answer, using the same click
 * tags as the confirm handler.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

final class SignOffCancelListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int which) {
		AnalyticsTracker.logClick("#sign_off", "app-menu", "pop-up", null, null, "no");
	}
}
