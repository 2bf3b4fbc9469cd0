/*
 * On a click, opens a non-empty URL in a viewing activity started as a new task, then finishes
 * this activity; with a null or empty URL it only finishes. The button index is never used.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OpenUrlClickListener implements DialogInterface.OnClickListener {
	final P4PActivity activity;
	final String url;

	public OpenUrlClickListener(final P4PActivity activity, final String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final P4PActivity a = this.activity;
		final String url = this.url;
		
		if( (url != null) && (url.length()>0) ){
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			a.startActivity(intent);			
		}
		else if((url != null) && (url.length()!=0)) return;
		
		a.finish();
	}
}
