/*
 * Shows a web page or an HTML string in a WebView, with back and forward buttons, a progress bar
 * and a title. onCreate reads the title and either a URL or inline HTML from the intent extras,
 * and the client below drives the progress bar, the title fallback, error alerts and mailto links.
 * Closing, including the back key, finishes the activity with a slide-out animation instead of
 * going back in web history.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.UrlOverrideClient;

public class WebViewActivity extends ZeitActivity
{
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleTextView;
    /**
     * Title from the intent; when it is null, the loaded page's own title is shown instead.
     */
    private String pageTitle;

    /**
     * Public with a View parameter so it fits an android:onClick handler; onBackPressed calls it
     * with null.
     */
    public void closeActivity(View view)
    {
        finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed()
    {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setAllowContentAccess(true);

        // The client field is set by its initializer when the activity is constructed, so it
        // already exists when onCreate runs.
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);

        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
        titleTextView = (TextView) findViewById(R.id.webViewTitleTextView);
        pageTitle = getIntent().getStringExtra("EXTRA_TITLE");
        titleTextView.setText(pageTitle);
        String url = getIntent().getStringExtra("EXTRA_URL");
        // A URL takes precedence; without one, the EXTRA_DATA HTML is loaded with no base URL.
        if (url != null)
            webView.loadUrl(url);
        else
        {
            final String data = getIntent().getStringExtra("EXTRA_DATA");
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Does nothing before onCreate has set the view, or when there is no history in that
     * direction.
     */
    public void webGoBack(View view)
    {
        if (webView == null) return;
        if (webView.canGoBack())
            webView.goBack();
    }

    public void webGoForward(View view)
    {
        if (webView == null) return;
        if (webView.canGoForward())
            webView.goForward();
    }

    private WebViewClient webViewClient = new UrlOverrideClient()
    {
        // Hides the progress bar when a page finishes; the title is replaced only when no title
        // came with the intent.
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.INVISIBLE);

            if (pageTitle == null)
                titleTextView.setText(view.getTitle());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            if (description == null)
                description = getString(R.string.unknown_browser_error);

            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(description))
                builder.setMessage(R.string.browser_error_no_internet);
            else
                builder.setMessage(getString(R.string.browser_error, description));

            builder.setCancelable(false).setNeutralButton(getString(R.string.ok), new ErrorDialogClickListener());
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (super.shouldOverrideUrlLoading(view, url))
                return true;
            if (url.startsWith("mailto:"))
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse(url));
                try
                {
                    WebViewActivity.this.startActivity(intent);
                    return true;
                }
                catch (final ActivityNotFoundException e)
                {
                    showAlertDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                    return true;
                }
            }
            return false;
        }
    };
}
