/*
 * Shows a local HTML5 article in a WebView. launchArticle starts it with the index file's URI as
 * the EXTRA_URI string. onCreate reads that URI and derives baseUrl, the part before its last path
 * segment. onStart configures the WebView, attaches both clients and loads the URI, and onStop
 * clears the view and the memory cache. The WebViewClient keeps links under baseUrl inside the
 * WebView, hands any other link to an ACTION_VIEW intent, shows the progress bar while a page
 * loads, and turns a load error into a dialog that closes the activity.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import de.torremex.diezeit.epaper.android.R;
import pdf.media.PageMedia.Html5Media;

public class PdfHTML5Activity extends PdfReaderBaseActivity {

	/**
	 * Fixed at 0 by the static initializer, so ConsoleLogChromeClient's check passes and every
	 * console message is logged.
	 */
	public static final int defaultFlag;

	static
	{
		defaultFlag = 0;
	}

	/**
	 * Null until onCreate reads EXTRA_URI; onCreate finishes the activity when it stays null.
	 */
	private String									uri					= null;

	/**
	 * Stays empty if the prefix cannot be derived, and since every URL starts with the empty
	 * string, all links then load inside the WebView.
	 */
	private String									baseUrl				= "";

	private WebView									webView;

	private ProgressBar								progressBar;

	WebChromeClient									chromeClient		= new ConsoleLogChromeClient();

	/**
	 * Waits for intent with EXTRA_URI
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try{
			Intent intent = getIntent();
			uri = intent.getStringExtra("EXTRA_URI");
		}catch(Throwable e){}
		try{
			// Uri.parse throws on a null uri and substring throws when getLastPathSegment is null;
			// either error is swallowed and baseUrl keeps its default. For a URI ending in
			// /articles/index.html, the prefix kept is everything up to and including /articles/.
			Uri uriObj = Uri.parse(uri);
			String last_page = uri.substring(0, uri.lastIndexOf(uriObj.getLastPathSegment()));
			this.baseUrl = last_page;
		}catch(Throwable e){}
		// Checked after the parsing, so a missing extra closes the activity before the layout and
		// WebView are set up.
		if(uri == null)
		{
			finish();
			return;
		}
		setContentView(R.layout.pdf_html5_activity);
		webView = (WebView) findViewById(R.id.webView);
	}

	/**
	 * Launches the HTML5 activity showing the index file of the given media.
	 * 
	 * @param act the launching activity
	 * @param media the media whose index file is shown
	 * @return true if the activity was started
	 */
	public static boolean launchArticle(Activity act, Html5Media media)
	{
		try{
			if(PdfReader.instance.html5ActivityClass == null)
				return false;
			// fromFile yields a file URI whose string form becomes EXTRA_URI, which onCreate then
			// splits into baseUrl.
			Uri uri = Uri.fromFile(media.getIndexFile());
			if(uri == null)
				return false;
			Intent i = new Intent(act, PdfReader.instance.html5ActivityClass);
			i.putExtra("EXTRA_URI", uri.toString());
			act.startActivity(i);
			if(act instanceof PdfReaderBaseActivity)
			{
			}
			// Runs after startActivity, so the new activity slides in while the current one gets
			// no exit animation.
			act.overridePendingTransition(R.anim.slide_in, 0);
			return true;
		}catch(Throwable e){
			// Any exception, for example one caused by a null media, is logged and reported as
			// false.
			Log.e("PdfHTML5Activity", "Error launching article", e);
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The callbacks use progressBar, which onStart assigns before it calls loadUrl, so the field
	 * is set by the time onPageStarted runs.
	 */
	private WebViewClient	webViewClient	= new WebViewClient() {

												@Override
												public void onPageFinished(WebView view, String url)
												{
													progressBar.setVisibility(View.INVISIBLE);
												}

												@Override
												public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
												{
													progressBar.setVisibility(View.VISIBLE);
												}

												@Override
												public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
												{
													// OK and cancel both call closeActivity, and touches
													// outside the dialog are ignored, so the failed page
													// can only be left by closing the activity.
													AlertDialog.Builder b = new AlertDialog.Builder(PdfHTML5Activity.this);
													b.setMessage(getString(R.string.browser_error, description == null ? getString(R.string.unknown_browser_error) : description));
													b.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															closeActivity(null);
														}
													});
													b.setOnCancelListener(new DialogInterface.OnCancelListener() {

														@Override
														public void onCancel(DialogInterface dialog)
														{
															closeActivity(null);
														}
													});
													Dialog d = b.create();
													d.setCanceledOnTouchOutside(false);
													d.show();
												}

												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url)
												{
													// Returning false lets the WebView load the URL
													// itself; returning true marks it handled, even when
													// no app can open it and only a warning is logged.
													if(url.startsWith(baseUrl))
													{
														// internal url, don't
														// mind
														return false;
													}else{
														// external url, launch
														// default browser
														Intent intent = new Intent(Intent.ACTION_VIEW);
														intent.setData(Uri.parse(url));
														try{
															startActivity(intent);
														}catch(ActivityNotFoundException e){
															Log.w("PdfHTML5Activity", "No activity to open " + url, e);
														}
														return true;
													}
												};
											};

	@Override
	protected void onStart()
	{
		super.onStart();
		// The article is loaded from a file URI, which needs file access, and its scripts need
		// JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);

		// Called after the earlier false, so built-in pinch zoom ends up enabled while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		// Runs on every start, so a page cleared in onStop is loaded again when the activity comes
		// back.
		webView.loadUrl(uri);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		webView.clearView();
		// With false, only the in-memory cache is cleared and the disk cache files are kept.
		webView.clearCache(false);
	}

	/**
	 * The View argument is never read, so callers pass null. The transition uses no animation for
	 * the next activity and slide_out for this one.
	 */
	public void closeActivity(View i)
	{
		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed()
	{
		// super is not called, so finishing and the slide-out transition come only from
		// closeActivity.
		closeActivity(null);

	}
}
