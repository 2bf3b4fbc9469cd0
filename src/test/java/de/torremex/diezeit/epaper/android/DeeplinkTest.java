package de.torremex.diezeit.epaper.android;

import static de.torremex.diezeit.epaper.android.AppStartTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obnomex.p4p.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's links tapped in its web pages, against a publisher server of their own. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest extends PublisherServerCase {

    @Test
    public void aRedeemLinkTappedInAWebPageRedeemsItsCouponAndUnlocksTheIssue() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // Issue 5002 starts locked, so only the redeem link below can unlock it.
        app.access.Issue issue = App.getInstance().getState().getAppSettings().getDocument(5002);
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));

        home.openWebView(System.getProperty("publisher.url") + "/pages/promo.html", "DIE ZEIT lesen");
        // Robolectric starts no activity by itself. The web page's activity is built from the
        // intent openWebView started.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page's redeem link, as a tap hands it to the web view's client.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obnomex://engine/redeem/ZEIT-AUSGABE-5002"));
        waitFor(() -> App.getInstance().getPurchaseCache().accept(issue));
        waitFor(() -> AppStartTest.dialogShown(page.getString(R.string.couponDeeplinkRedeemSuccessMsgText)));
    }
}
