/*
 * Android service that refuses binding by returning null from onBind.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PdfService extends Service
{
	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

}
