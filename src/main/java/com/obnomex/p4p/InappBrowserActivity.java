/*
 * Shows a web page or inline HTML in a full-screen activity with a title bar and a progress bar,
 * driven entirely by intent extras. onCreate reads EXTRA_URL, EXTRA_DATA, EXTRA_TITLE and
 * EXTRA_ZOOM_ALLOWED and attaches HistoryWebViewClient, which toggles the progress bar, fills the
 * title from the page when no title extra was given, and shows an error dialog on load failures.
 * InappLinkClient, attached to another WebView through installDefaultClient, opens http links in a
 * new instance of this activity. Start and stop are reported to GlobalAppMonitor.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.torremex.diezeit.epaper.android.R;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
    public static final int UNSET = 0;
    
    /**
     * Null means page titles are shown; it is set only from EXTRA_TITLE in onCreate.
     */
    private String title = null;

    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Created with the activity object, so it already exists when onCreate attaches it.
     */
    private HistoryWebViewClient client = new HistoryWebViewClient();

    /**
     * Replaces the target's client so its http links open this activity instead of loading inside
     * the target.
     */
    public static void installDefaultClient(WebView target) {
        target.setWebViewClient(new InappLinkClient());
    }

    /**
     * v is not used, which lets onBackPressed pass null. Loading is stopped before finishing, and
     * the exit uses slide_out with no enter animation.
     */
    public void closeActivity(View v) {
        this.webView.stopLoading();
        this.finish();
        this.overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public final void onBackPressed() {
        // Back always closes the activity; it never steps back through WebView history.
        this.closeActivity(null);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.act_inapp_browser);
        this.webView = findViewById(R.id.webView);
        this.webView.setWebViewClient(this.client);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setBuiltInZoomControls(
            super.getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
        this.webView.getSettings().setDisplayZoomControls(false);
        this.progressBar = findViewById(R.id.webViewProgressBar);
        this.titleView = findViewById(R.id.webViewTitleTextView);
        if(super.getIntent().hasExtra("EXTRA_TITLE"))
            this.title = super.getIntent().getStringExtra("EXTRA_TITLE");
        // Without EXTRA_TITLE this sets null, and onPageFinished supplies the page title later.
        this.titleView.setText(this.title);
        // EXTRA_URL wins; EXTRA_DATA is loaded as HTML with a null base URL only when no URL was
        // given.
        String url = super.getIntent().getStringExtra("EXTRA_URL");
        if(url != null) {
            this.webView.loadUrl(url);
        } else {
            String data = super.getIntent().getStringExtra("EXTRA_DATA");
            this.webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        GlobalAppMonitor.notifyComponentStart(this);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
    }
    
    /**
     * Simple web client with basic history capabilities.
     * Implements synchronized title caching, handles URL overrides and error dialogs 
     */
    final class HistoryWebViewClient extends UrlOverrideClient {
        /**
         * URLs seen by shouldOverrideUrlLoading; nothing in this class pops them. titleCache maps
         * a URL to its page title and is only written here.
         */
        private Stack<String> urlStack;
        private HashMap<String, String> titleCache;

        // Queries the history state on the UI thread after a URL was pushed; the result is not used
        final class PendingCheckTask implements Runnable {
            @Override
            public final void run() {
                InappBrowserActivity parent = InappBrowserActivity.this;
                if(parent.client != null) parent.client.hasBackHistory();
            }
        }

        HistoryWebViewClient() {
            super();
            this.urlStack = new Stack<>();
            this.titleCache = new HashMap<>();
        }

        synchronized
        public final boolean hasBackHistory() {
            return !this.urlStack.isEmpty();
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
            InappBrowserActivity parent = InappBrowserActivity.this;
            parent.progressBar.setVisibility(View.INVISIBLE);
            // A fixed title from the intent is never overwritten by page titles.
            if(parent.title == null) {
                parent.titleView.setText(view.getTitle());
                this.titleCache.put(url, view.getTitle());
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            InappBrowserActivity parent = InappBrowserActivity.this;
            parent.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Context parent = InappBrowserActivity.this;
            AlertDialog.Builder popBuilder = new AlertDialog.Builder(parent);
            popBuilder.setMessage(parent.getString(R.string.browser_error, description != null ? description : parent.getString(R.string.unknown_browser_error)))
                    .setCancelable(false).setNeutralButton(parent.getString(R.string.ok), new DismissClickListener());
            AlertDialog dialog = popBuilder.create();
            dialog.show();
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            synchronized(this.urlStack) {
                // Consecutive duplicates are skipped: navigating a, b, b pushes a and b once each.
                // Both branches return the parent's decision, so this method never changes whether
                // a load is overridden.
                if(this.urlStack.empty() || !this.urlStack.peek().equals(url)) {
                    this.urlStack.push(url);
                    InappBrowserActivity parent = InappBrowserActivity.this;
                        parent.runOnUiThread(new PendingCheckTask());
                } else return super.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    /**
     * Simplified default WebViewClient to forward specific link URLs to a new InappBrowser Activity
     * Will show the given title or the page title as window title. Zoom controls are enabled by default.
     * 
     * @see InappBrowserActivity
     */
    public static final class InappLinkClient extends UrlOverrideClient {
        /**
         * Both are set only in the constructor here: null title means the new activity shows page
         * titles, and zoom is allowed.
         */
        protected String title;
        protected boolean zoomAllowed;
        
        public InappLinkClient() {
            super();
            this.title = null;
            this.zoomAllowed = true;
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The parent class gets first claim; otherwise any URL starting with "http", including
            // https, opens a new activity, and other schemes return false so the WebView handles
            // them itself.
            if(super.shouldOverrideUrlLoading(view, url)) return true;
            if(url.startsWith("http")) {
                // The app's current activity is preferred so the slide_in transition can be
                // applied; the view's context is the fallback.
                Context context = App.getInstance().getActivity();
                if(context == null) context = view.getContext();
                Intent intent = new Intent(context.getApplicationContext(), InappBrowserActivity.class);
                intent.putExtra("EXTRA_URL", url);
                if(this.title != null) intent.putExtra("EXTRA_TITLE", this.title);
                intent.putExtra("EXTRA_ZOOM_ALLOWED", this.zoomAllowed);
                context.startActivity(intent);
                // Only an Activity can override its pending transition, so other contexts start
                // without the animation.
                if(context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.slide_in, 0);
                }
                return true;
            }
            return false;
        }
    }
}
