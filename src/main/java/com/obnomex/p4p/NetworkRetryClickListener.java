/*
 * Handles the buttons of a network-error dialog. Button 0 retries: with a network it resets issue
 * data, on the fragment's activity when P4PActivity returns a fragment for this activity and then
 * calls setFragment, otherwise on this activity; without a network it shows a long toast.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.widget.Toast;

import de.torremex.diezeit.epaper.android.R;

final class NetworkRetryClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;

	NetworkRetryClickListener(final P4PActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final P4PActivity a = this.activity;
		switch (which) {
		case 0:
			if (SessionState.isNetworkAvailable()) {
				if ((P4PActivity.getFragment(a) == null)) {
					a.resetIssueData();
				} else {
					((P4PActivity) P4PActivity.getFragment(a).getActivity()).resetIssueData();
					
					P4PActivity.setFragment( a );
				}
			} else
				Toast.makeText(a.getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
			break;

		case 1:
			// Button index 1 reads the issue as it is; the dialog closes itself.
			break;
		}
	}
}
