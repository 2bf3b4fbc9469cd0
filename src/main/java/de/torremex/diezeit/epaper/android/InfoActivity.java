/*
 * Shows the imprint page in a WebView under a top bar that keeps only its back button. It prefers
 * the catalog's "imprintUrl" parameter, then HTML text from the app helper, and finally the
 * bundled asset file. Each resume logs a page view. showHelloMsg re-displays the catalog's stored
 * normal and update messages.
 */
package de.torremex.diezeit.epaper.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.uilib.MessageDialog;

import app.access.MessageManager;
import archive.grid.TopBarViews;
import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;

public class InfoActivity extends ZeitActivity {


    WebView webView;
    protected TopBarViews topBar;

    protected final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View _source) {
            onBackPressed();
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_info);

        // Only the back button stays visible; it behaves like the system Back key.
        topBar = new TopBarViews(findViewById(R.id.inclGridTopBar));
        topBar.backButton.setVisibility(View.VISIBLE);
        topBar.backButton.setOnClickListener(backClickListener);
        topBar.titleView.setVisibility(View.GONE);
        topBar.rightButton.setVisibility(View.GONE);
        topBar.leftButton.setVisibility(View.GONE);

        webView = findViewById(R.id.infoWebView);
        webView.getSettings().setAllowFileAccess(true);
        String url = App.getInstance().getState().getCatalog().getParameter("imprintUrl");
        // A missing or empty parameter falls through to the local imprint sources.
        if(url != null && !url.isEmpty()){
            webView.loadUrl(url);
        } else {
            String data = App.getInstance().getHelper().getText("impressum.html");
            if(data == null){
                webView.loadUrl("file:///android_asset/impressum.html");
            } else{
                // The helper text is loaded with no base URL and an explicit UTF-8 charset.
                webView.loadDataWithBaseURL(null, data, "text/html; charset=UTF-8", "UTF-8", null);
            }
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Logged on every resume, so returning to the page counts again.
        AnalyticsTracker.logPageCall("impressum.page|epaper.example/impressum", AnalyticsTracker.getCustomerId(), AnalyticsTracker.getEverId());

    }

    public void showHelloMsg(View v) {
        MessageManager mgr = App.getInstance().getState().getCatalog().getHelloMessage();
        if (mgr != null) {
            // Both messages are read through static getters before the instance clears their shown
            // flags. The dialog opens only when at least one message is non-null, and nothing
            // happens when the catalog has no message manager.
            String normal = MessageManager.getNormalMessage();
            mgr.clearNormalMessageShown();
            String update = MessageManager.getUpdateMessage();
            mgr.clearUpdateShown();
            if (update != null || normal != null) {
                new MessageDialog(this, normal, update).show();
            }
        }
    }

}
