/*
 * Hosts a WebView for the SSO login flow: onCreate clears the view's cache, form data and history,
 * enables JavaScript and loads the login page when the entry point extra is login. After each page
 * finishes, the client injects a setParams call with URL-encoded device and app details. A
 * navigation to a URL with the same scheme and host as the SSO base URL and a path containing
 * webview/ is parsed into ids that a SsoStateUpdater applies on the app executor, and the activity
 * then closes. All other navigation falls through to default WebView handling.
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.SessionState;
import com.obnomex.util.PersistentStore;

import de.torremex.diezeit.epaper.android.R;

import java.net.URLEncoder;
import java.util.Locale;

public class SSOWebViewActivity extends P4PActivity {
	
	private WebView webView;
	private TextView titleView;
	
	WebViewClient webClient = new WebViewClient() {
		
		@Override
		public void onPageFinished ( final WebView view, final String url ) {
			super.onPageFinished( view, url );

			final SsoConfig sso = App.getInstance().getSsoSession();
			
			try {
				// Each value is URL-encoded so quotes or spaces can't break the single-quoted
				// JavaScript arguments; any failure, such as a helper returning null, ends the
				// injection silently.
				final String udid 		= URLEncoder.encode( App.getInstance().getPushHelper().getUdid(), "utf-8");
				String deviceId 		= null;
				if ( App.getInstance().getPushHelper().getAppId() != null ) {
					deviceId = URLEncoder.encode( App.getInstance().getPushHelper().getAppId(), "utf-8");
				}
				String ssoId			= null;
				if ( App.getInstance().getPushHelper().getSsoId() != null ) {
					ssoId = URLEncoder.encode( App.getInstance().getPushHelper().getSsoId(), "utf-8");
				}
				final String udIdent 	= URLEncoder.encode( AppConfig.instance.getUdid(), "utf-8");
				App.getInstance().getPushHelper().getPlatformName();
				final String platform 	= URLEncoder.encode( "android", "utf-8");
				final String language 	= URLEncoder.encode( Locale.getDefault().getLanguage(), "utf-8");
				final String countryISO = URLEncoder.encode( Locale.getDefault().getCountry(), "utf-8");
				final String osVersion	= URLEncoder.encode( Build.VERSION.RELEASE, "utf-8");
				final String deviceModel = URLEncoder.encode( App.getInstance().getPushHelper().getDeviceDescriptor(), "utf-8");
				final String onesourceVersion = URLEncoder.encode( AppConfig.instance.version, "utf-8");
				final String mccMnc = URLEncoder.encode( App.getInstance().getPushHelper().getMccMnc(), "utf-8");
				
				// Arguments are passed by position in this order, so reordering them changes what
				// each parameter of setParams receives.
				final String js = "javascript:setParams"
						+ "(" + "'" + udid + "'"
						+ "," + "'" + onesourceVersion + "'"
						+ "," + "'" + udIdent + "'"
						+ "," + "'" + osVersion + "'"
						+ "," + "'" + deviceModel + "'"
						+ "," + "'" + language + "'"
						+ "," + "'" + countryISO + "'"
						+")";
				view.loadUrl(js);
			} catch ( final Throwable t ) {
				return;
			}
			
			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading ( final WebView view, final String url ) {
			final SsoConfig sso = App.getInstance().getSsoSession();
			
			boolean done = false;
			try {
				// For a URL ending in webview/abc/ok/77, the text after the 8-character webview/
				// is abc/ok/77, giving ssoId abc, status ok and a third value 77; i > 0 rules out
				// a match at index 0.
				final int i = url.indexOf( "webview/" );
				if ( i > 0 && isSsoCallback( sso, url ) ) {
					final String tokens = url.substring( i + 8 );
					final String[] ar = tokens.split( "/" );
					String ssoId = ar [ 0 ];
					// With only one segment after webview/ this index throws; the catch leaves
					// done false and the URL loads normally.
					String ssoStatusId = ar [ 1 ];
					if ( ar.length > 2 ) {
						String resalePurchaseId = ar [ 2 ];
						PersistentStore s = SessionState.getInstance();
						// A third segment is saved in session slot 16 at once, before the state
						// update runs.
						s.putString( 16, resalePurchaseId );
						s.save();
					}
					
					
					// The update runs on the app executor, and the activity closes without waiting
					// for it.
					App.getExecutor().execute( new SsoStateUpdater( sso, ssoId, ssoStatusId ) );
					done = true;
				}
				
			} catch ( final Throwable t ) {
			}
			
			if ( done ) {
				closeActivity( view );
				// Returning true stops the WebView from loading the callback URL itself.
				return true;
			} else {
				return super.shouldOverrideUrlLoading( view, url );
			}
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse ) {
			super.onReceivedHttpError(view, request, errorResponse);
		}

		@Override
		public void onReceivedSslError ( WebView view, SslErrorHandler handler, SslError error ) {
			super.onReceivedSslError(view, handler, error);
		}
	};
	
	public SSOWebViewActivity ( ) {
		super();
	}
	
	private static boolean isSsoCallback ( final SsoConfig sso, final String url ) {
		// A null config, base URL or target URL means the URL is not a callback.
		if ( sso == null || sso.baseUrl == null || url == null ) {
			return false;
		}
		final Uri base = Uri.parse( sso.baseUrl );
		final Uri target = Uri.parse( url );
		final String path = target.getPath();
		// Host and scheme are compared case-insensitively; a null target host or scheme makes
		// equalsIgnoreCase return false.
		return base.getHost() != null
				&& base.getHost().equalsIgnoreCase( target.getHost() )
				&& base.getScheme() != null
				&& base.getScheme().equalsIgnoreCase( target.getScheme() )
				&& path != null
				&& path.contains( "webview/" );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sso_inapp_browser);
		
		webView = ( WebView ) findViewById(R.id.webView);

		// Reset cache
		webView.clearCache(true);
		// Clearing cache, form data and history before loading keeps an earlier session's pages
		// and inputs from showing.
		webView.clearFormData();
		webView.clearHistory();

		webView.setScrollContainer(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		// Initial scale 1 with a wide viewport opens the page zoomed out to fit its width.
		webView.setInitialScale(1);
		webView.getSettings().setDisplayZoomControls(false);

		titleView = ( TextView ) findViewById(R.id.webViewTitleTextView);

		String intentTitle;

		if(getIntent().hasExtra("EXTRA_TITLE")) {
			intentTitle = getIntent().getStringExtra("EXTRA_TITLE");
		} else {
			intentTitle = null;
		}

		// A missing title extra sets null, which shows an empty title.
		titleView.setText(intentTitle);

		webView.setWebViewClient(webClient);

		// Callers must supply EXTRA_ENTRY_POINT, since a missing extra gives null here; only the
		// value login loads a page, and any other value leaves the view empty.
		if ( getIntent().getStringExtra("EXTRA_ENTRY_POINT").equals("login") ) {
			final SsoConfig sso = App.getInstance().getSsoSession();
			webView.loadUrl( sso.baseUrl + sso.loginUrl );
		}

	}
	
	public void closeActivity( View view ) {
		finish();
		// No enter animation is used, and this activity leaves with the slide-out.
		overridePendingTransition( 0, R.anim.slide_out );
	}
	
	@Override
	public void onBackPressed ( ) {
		// Back always closes the activity instead of stepping back through the WebView history.
		this.closeActivity( null );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume ( ) {
		super.onResume();
	}
}
