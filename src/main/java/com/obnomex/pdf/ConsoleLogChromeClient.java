/*
 * Logs each WebView console message, with its source and line, to the Android log while
 * PdfHTML5Activity.defaultFlag is 0.
 */
package com.obnomex.pdf;

import android.util.Log;
import android.webkit.WebChromeClient;

final class ConsoleLogChromeClient extends WebChromeClient
{
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceName)
	{
		if(PdfHTML5Activity.defaultFlag == 0)
		{
			Log.i("PdfHTML5Activity", sourceName + "/line:" + lineNumber + "/msg: " + message);
		}
	};
}
