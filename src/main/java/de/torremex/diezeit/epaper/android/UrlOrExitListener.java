/*
 * Dialog handler that either opens the given URL in an outside viewer and closes the activity, or
 * finishes the activity when no URL is set.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class UrlOrExitListener implements DialogInterface.OnClickListener {
	final ZeitActivity activity;
	final String url;
	UrlOrExitListener(ZeitActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	public final void onClick(DialogInterface dialog, int id) {
		ZeitActivity outer = this.activity;
		String url = this.url;
		if(url != null && url.length() > 0) {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setFlags(268435456);
			intent.setData(Uri.parse(url));
			outer.startActivity(intent);
			outer.closeActivity2();
		} else if(url == null || url.length() == 0) {
			outer.finish();
		}
	}
}
