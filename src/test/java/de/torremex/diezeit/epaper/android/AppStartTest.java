package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.urbanairship.UAirship;

import app.access.AccessCheck;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends PublisherServerCase {

    @Test
    public void homeScreenLoadsThePublishersCatalog() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().mainIssueCover.issue != null);
        // The home screen shows the publisher's newest issue, from the catalog the app loaded.
        assertTrue(App.getInstance().getState().isValid());
        MainActivity home = controller.get();
        assertEquals("DIE ZEIT 50/2026", home.mainIssueCover.issue.getTitle());
        assertTrue(((TextView) home.findViewById(R.id.homeHeaderText)).getText().toString().contains("50/2026"));
        // Its teaser, fetched by its release date.
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("Ausgabe 50/2026 mit 5 Seiten"));
        // A teaser that can't be fetched (the server has none for the day) is no longer pending,
        // so a later request asks for it again.
        app.access.Issue undated = new app.access.Issue();
        field(app.access.Issue.class, "issueId").set(undated, 999);
        field(app.access.Issue.class, "releaseDate").set(undated, new java.util.Date(0));
        ZeitApplication.getInstance2().getIssueCache().requestUpdate(undated);
        java.util.List<?> pending = (java.util.List<?>) field(app.issues.IssueInfoCache.class, "pendingIds").get(ZeitApplication.getInstance2().getIssueCache());
        waitFor(() -> !pending.contains(999));
        // Airship took off through the app's autopilot, with the keys from the app's resources.
        assertEquals(home.getString(R.string.airship_dev_key), UAirship.shared().getAirshipConfigOptions().developmentAppKey);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        screenshot(home, "home-screen.png");
        System.out.println("Home screen (target/home-screen.png):" + texts(home.getWindow().getDecorView()));
        controller.pause().stop().destroy();
    }

    @Test
    public void printSubscriberLoginOpensTheIssuesAndAWrongPasswordDoesNot() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitFor(() -> home.mainIssueCover.issue != null);
        app.access.Issue issue = home.mainIssueCover.issue;
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));

        assertEquals(AccessCheck.AccessResult.INVALID, new PrintAboSubscription("leser@example.org", "falsch").checkAccess());
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));

        // Right after the login, as the buy screen asks.
        assertEquals(AccessCheck.AccessResult.VALID, new PrintAboSubscription("leser@example.org", "geheim123").checkAccess());
        assertTrue(App.getInstance().getPurchaseCache().accept(issue));
        controller.pause().stop().destroy();
    }

    @Test
    public void buyScreenOffersTheStorePricesAndAPurchaseEndsUnpaid() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitFor(() -> home.mainIssueCover.issue != null);
        home.findViewById(R.id.homeBuyBtn).performClick();
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView single = buy.findViewById(R.id.buySingleIssueBtn);
        waitFor(() -> single.getTag() != null);
        // The single issue and the subscriptions carry the store's prices.
        assertTrue(single.getText().toString().matches(buy.getString(R.string.product_singlepurchase) + " 5,99.€"));
        assertTrue(((TextView) buy.findViewById(R.id.buyAbo1Btn)).getText().toString().matches(".*: 19,99.€"));

        // The store's flow ends unpaid: the screen stays open, and the app records no purchase.
        int before = App.getInstance().getPurchaseCache().getAllEntries().size();
        single.performClick();
        waitFor(() -> !buy.purchaseInProgress);
        assertFalse(buy.isFinishing());
        assertEquals(before, App.getInstance().getPurchaseCache().getAllEntries().size());
    }

    @Test
    public void thePreviewButtonDownloadsTheIssuesPreviewAndOpensIt() throws Exception {
        // A reader without a subscription (the menu's logout).
        logOut();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        waitFor(() -> home.findViewById(R.id.homePreviewBtn).getVisibility() == android.view.View.VISIBLE);
        home.findViewById(R.id.homePreviewBtn).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The reader opens the preview's two pages at the first.
        android.content.Intent open = shadowOf(home).getNextStartedActivity();
        shadowOf(home).clearNextStartedActivities();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));
        Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getDocument() != null);
        assertEquals(2, com.obnomex.pdf.PdfReaderActivity.getDocument().getPageCount());
    }

    /** A print subscriber's login, then the home screen's read button: download, then open. */
    static PdfActivity subscriberOpensTheNewestIssue(MainActivity home) throws Exception {
        waitFor(() -> home.mainIssueCover.issue != null);
        // The server's answers have taken the place of the state the app started from, which an
        // earlier test's server left in the cache: the catalog names this server.
        waitFor(() -> !App.getInstance().getState().isRestored()
                && App.getInstance().getState().getCatalog().getSyncUrl().startsWith(System.getProperty("publisher.url")));
        assertEquals(AccessCheck.AccessResult.VALID, new PrintAboSubscription("leser@example.org", "geheim123").checkAccess());
        home.refreshIssues();
        waitFor(() -> home.findViewById(R.id.homeShowDetailsBtn).getVisibility() == android.view.View.VISIBLE);
        app.access.Issue issue = home.mainIssueCover.issue;

        // The first tap downloads the issue's zip, the next one opens it; an issue downloaded
        // before opens at the first tap, and is not opened twice.
        home.findViewById(R.id.homeShowDetailsBtn).performClick();
        waitFor(() -> App.getInstance().createDownloadTask(issue).getState() == 3);
        if (shadowOf(home).peekNextStartedActivity() == null) {
            home.findViewById(R.id.homeShowDetailsBtn).performClick();
        }
        android.content.Intent open = shadowOf(home).getNextStartedActivity();
        shadowOf(home).clearNextStartedActivities();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(new File(open.getStringExtra("PDF_FILE_PATH")).isFile());

        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getDocument() != null);
        return reader;
    }

    @Test
    public void aSubscriberDownloadsTheIssueAndReadsItFromPageOne() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        assertEquals(5, com.obnomex.pdf.PdfReaderActivity.getDocument().getPageCount());
        assertEquals(1, reader.getCurrentPageNumber());
        // The reader is told the publisher's company (7, from its configuration).
        assertEquals(7, reader.getIntent().getIntExtra("COMPANY_ID", -1));

        // The first frame asks for page 1's image, drawn from the PDF: its red block. (Robolectric's
        // canvas draws no scaled bitmap, so the window's screenshot shows no page.)
        androidx.collection.LruCache<Long, com.obnomex.pdf.engine.PageImageLoader.ImageResult> tiles = reader.getPageCache().cache;
        assertEquals(0, tiles.size());
        screenshot(reader, "reader.png");
        waitFor(() -> tiles.size() > 0 && tiles.snapshot().values().iterator().next().getBitmap() != null);
        android.graphics.Bitmap page = tiles.snapshot().values().iterator().next().getBitmap();
        int red = 0;
        for (int x = 0; x < page.getWidth(); x += 4) {
            for (int y = 0; y < page.getHeight(); y += 4) {
                int pixel = page.getPixel(x, y);
                if (android.graphics.Color.red(pixel) > 180 && android.graphics.Color.green(pixel) < 100) {
                    red++;
                }
            }
        }
        assertTrue(red > page.getWidth() * page.getHeight() / 16 / 2);

        // A page past the end is refused and the reader stays where it is; page 3 is taken.
        assertFalse(reader.selectPageIdx(new int[] {5}));
        assertEquals(1, reader.getCurrentPageNumber());
        assertTrue(reader.selectPageIdx(new int[] {2}));
        assertEquals(3, reader.getCurrentPageNumber());
    }

    @Test
    public void aPagesLinkOpensItsAddressAndItsArticleOpensInTheArticleView() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getMediaForPage(0) != null);

        // Tapped on the page, page 1's link hands its address to the browser.
        assertTrue(reader.onItemClicked(new java.util.ArrayList<>(com.obnomex.pdf.PdfReaderActivity.getMediaForPage(0))));
        android.content.Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, link.getAction());
        // (The issue may have been downloaded from an earlier test's server: its address is that server's.)
        assertTrue(link.getDataString(), link.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/pages/imprint\\.html"));

        // Page 2's article opens in the article view, which shows its text; its read mark is set there.
        assertTrue(reader.onItemClicked(new java.util.ArrayList<>(com.obnomex.pdf.PdfReaderActivity.getMediaForPage(1))));
        android.content.Intent article = shadowOf(reader).getNextStartedActivity();
        PdfArticleActivity view = Robolectric.buildActivity(PdfArticleActivity.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView page = find(view.getWindow().getDecorView(), android.webkit.WebView.class);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Leitartikel") && html.contains("DIE ZEIT 50/2026 Seite 2"));
        assertFalse(app.articles.ReadMarkStore.containsId(view.readArticleIds, 50032));
        view.findViewById(R.id.pdfReadMarkButton).performClick();
        waitFor(() -> app.articles.ReadMarkStore.containsId(view.readArticleIds, 50032));
        view.findViewById(R.id.pdfReadMarkButton).performClick();
        waitFor(() -> !app.articles.ReadMarkStore.containsId(view.readArticleIds, 50032));
    }

    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aBookmarkSetInTheReaderIsListedOpensItsPageAndIsDeleted() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();

        home.launchBookmarksActivity(null);
        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> texts(list.getWindow().getDecorView()).contains("| Seite 1 |"));

        list.findViewById(R.id.gridBookmarkMainContainer).performClick();
        android.content.Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(0, open.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));

        // In edit mode a tap deletes the bookmark.
        findButton(list.getWindow().getDecorView(), list.getString(R.string.editConfirm)).performClick();
        list.findViewById(R.id.gridBookmarkMainContainer).performClick();
        waitFor(() -> !texts(list.getWindow().getDecorView()).contains("Seite 1"));
    }

    @Test
    public void theReadersThumbnailStripAndIndexJumpToTheTappedPage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity reader = subscriberOpensTheNewestIssue(home);
        // The index grid of the pages hands the tapped one back to the reader.
        // A tap on the thumbnail strip's second page.
        android.view.ViewGroup thumbs = reader.findViewById(R.id.pdfOverlayThumbsListView);
        android.view.View second = thumbs.getChildAt(1);
        int[] at = new int[2];
        second.getLocationOnScreen(at);
        float x = at[0] + second.getWidth() / 2f, y = at[1] + second.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        thumbs.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        thumbs.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(2, reader.getCurrentPageNumber());
        reader.findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        android.content.Intent index = shadowOf(reader).getNextStartedActivity();
        com.obnomex.pdf.PdfIndexActivity grid = Robolectric.buildActivity(com.obnomex.pdf.PdfIndexActivity.class, index).setup().get();
        android.widget.GridView pages = grid.findViewById(R.id.pdfIndexGrid);
        assertEquals(5, pages.getAdapter().getCount());
        pages.performItemClick(null, 3, 3);
        assertTrue(grid.isFinishing());
        shadowOf(reader).receiveResult(index, shadowOf(grid).getResultCode(), null);
        assertEquals(4, reader.getCurrentPageNumber());
    }

    @Test
    public void aDownloadedIssueIsDeletedInMyIssuesEditMode() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        subscriberOpensTheNewestIssue(home);
        app.access.Issue issue = home.mainIssueCover.issue;
        home.launchMeineAusgabenActivity(null);
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> archive.adapter != null && archive.adapter.getItemCount() > 1);
        // Edit mode, then the newest issue's tile (after its year's header), then yes.
        archive.topBar.rightButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((archive.grid.BaseGridHolder) archive.recyclerView.findViewHolderForAdapterPosition(1)).onClick(null);
        assertTrue(archive.confirmDialog.isShowing());
        archive.confirmDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> App.getInstance().createDownloadTask(issue).getState() == 0);
    }

    @Test
    public void theImprintShowsThePageTheLoadStored() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The load, not a state restored from the cache, has shown the cover.
        waitFor(() -> home.mainIssueCover.issue != null && !App.getInstance().getState().isRestored());
        home.launchInfoActivity(null);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowWebView web = shadowOf((android.webkit.WebView) info.findViewById(R.id.infoWebView));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Zeitverlag, Musterstraße 1"));
    }

    @Test
    public void thePrivacyPageOpensInTheWebViewAndFeedbackGoesToTheMailApp() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        home.launchPrivacyActivity(null);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(server.baseUrl() + "/pages/privacy.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // Feedback is a mail to the address the config gives for the reader's country.
        home.launchFeedback(null);
        android.content.Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("leserservice@zeitverlag.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aCouponRedeemedInTheSettingsOpensItsIssueAndAnUnknownCodeIsRefused() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        app.access.Issue issue = App.getInstance().getState().getAppSettings().getDocument(5002);
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));
        // The menu's coupon entry shows the settings page.
        home.showSettingsFragment(new SettingsFragments$SettingRedeemCoupon(), "SettingsFragments$SettingRedeemCoupon");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText code = home.findViewById(R.id.couponRedeemAboCodeEdit);
        android.view.View send = findButton(home.getWindow().getDecorView(), "Einlösen");

        code.setText("ZEIT-UNBEKANNT");
        send.performClick();
        waitFor(() -> dialogShown(home.getString(R.string.couponCodeFailed)));
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));

        code.setText("ZEIT-AUSGABE-5002");
        send.performClick();
        waitFor(() -> App.getInstance().getPurchaseCache().accept(issue));
        // The success message, once the app has applied the coupon to its state.
        waitFor(() -> dialogShown(home.getString(R.string.couponCodeSuccess)));
    }

    @Test
    public void aRestoreAppliesTheAccountsPaymentsAndTheSubscriptionsPageListsThem() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // A reader without a print subscription (the menu's logout), whom the page shows a list.
        logOut();
        app.access.Issue issue = App.getInstance().getState().getAppSettings().getDocument(5001);
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));
        // An issue this device's account got elsewhere (a coupon redeemed on the publisher's site).
        String account = com.obnomex.p4p.ApiRequestParams.getAppId() != null ? com.obnomex.p4p.ApiRequestParams.getAppId() : com.obnomex.p4p.ApiRequestParams.getUdid();
        new java.net.URL(server.baseUrl() + "/api/coupon?code=ZEIT-AUSGABE-5001&appid=" + account).openStream().close();
        assertFalse(App.getInstance().getPurchaseCache().accept(issue));

        home.launchRestore(null);
        waitFor(() -> dialogShown(home.getString(R.string.aboRestoredOK)));
        assertTrue(App.getInstance().getPurchaseCache().accept(issue));

        home.showSettingsFragment(new SettingsFragments$SettingActiveAbos(), "SettingsFragments$SettingActiveAbos");
        shadowOf(Looper.getMainLooper()).idle();
        String shown = texts(home.findViewById(R.id.settActiveAbosListView));
        System.out.println("Subscriptions page:" + shown);
        assertTrue(shown, shown.contains("Einzelausgabe vom "));
    }

    static boolean dialogShown(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog
                    && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePushSwitchTurnsNotificationsOnAndOffAtThePushServer() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // Firebase hands the device its token, which the app registers with the push server.
        Robolectric.buildService(GCMIntentService.class).create().get().onNewToken("device-token");
        waitFor(() -> app.push.PushManager.getInstance().hasPushToken());

        home.showSettingsFragment(new SettingsFragments$SettingPush(), "SettingsFragments$SettingPush");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.CheckBox push = home.findViewById(R.id.pushCheckBox);
        assertTrue(push.isEnabled());
        String appId = com.obnomex.p4p.AppConfig.instance.getUdid();
        push.setChecked(true);
        waitFor(() -> server.pushEnabled(appId) && app.push.PushManager.getInstance().isPushEnabled());
        // The switch's echo of the saved state is posted to the screen; it lands before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        push.setChecked(false);
        waitFor(() -> !server.pushEnabled(appId) && !app.push.PushManager.getInstance().isPushEnabled());
    }

    @Test
    public void anAppStartedFromAPushConfirmsItsOpenAtThePushServer() throws Exception {
        android.content.Intent push = new android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("acction", "{\"trackId\": \"push-4711\"}").putExtra("extraIsPushOriginatedIntent", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        waitFor(() -> server.confirmedMessages().contains("push-4711"));
    }

    @Test
    public void anAppIdLookedUpInTheSettingsIsTakenAndAnUnknownOneIsRefusedAndEventsThenReachTheServer() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        home.showSettingsFragment(new SettingsFragments$SettingAppId(), "SettingsFragments$SettingAppId");
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText appId = home.findViewById(R.id.settAppIdEdit);

        appId.setText("XX00XX00XX");
        home.findViewById(R.id.settAppIdRegisterButton).performClick();
        waitFor(() -> dialogShown(home.getString(R.string.settAppIdDeviceRegisterFailed)));

        appId.setText("AB12CD34EF");
        home.findViewById(R.id.settAppIdRegisterButton).performClick();
        waitFor(() -> dialogShown(home.getString(R.string.settAppIdDeviceRegisterSuccess)));
        assertEquals("AB12CD34EF", ((TextView) home.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());

        // With an app id, the tracker sends its events (a print login's among them) to the URL its
        // remote config names.
        int before = server.trackingEvents();
        assertEquals(AccessCheck.AccessResult.VALID, new PrintAboSubscription("leser@example.org", "geheim123").checkAccess());
        waitFor(() -> server.trackingEvents() > before);
        logOut();
    }

    @Test
    public void archiveListsThePublishersIssues() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        waitFor(() -> home.mainIssueCover.issue != null);
        android.view.View archiveButton = findButton(home.getWindow().getDecorView(), home.getString(R.string.gridArchiveTitle));
        archiveButton.performClick();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> archive.adapter != null && archive.adapter.getItemCount() > 0);
        // A year's header and the four issues, newest first.
        String shown = texts(archive.getWindow().getDecorView());
        assertEquals(5, archive.adapter.getItemCount());
        assertTrue(shown, shown.matches(".*\\| 2026 \\|.*50/2026.*49/2026.*48/2026.*47/2026.*"));
    }

    @Test
    public void aPageByPageIssueFromTheArchiveGetsItsPagesOneByOneAndItsTextIsSearched() throws Exception {
        ArchiveActivity archive = subscriberOpensTheArchive();
        app.access.Issue issue = App.getInstance().getState().getAppSettings().getDocument(5004);

        // 49/2026's tile (after the year's header and 50/2026) downloads it, with the page-by-page notice.
        ((archive.grid.BaseGridHolder) archive.recyclerView.findViewHolderForAdapterPosition(2)).onClick(null);
        waitFor(() -> archive.getSupportFragmentManager().findFragmentByTag("PageByPageDownloadDialog") != null);
        waitFor(() -> App.getInstance().createDownloadTask(issue).getState() == 3);
        ((archive.grid.BaseGridHolder) archive.recyclerView.findViewHolderForAdapterPosition(2)).onClick(null);
        android.content.Intent open = shadowOf(archive).getNextStartedActivity();
        File folder = new File(open.getStringExtra("PDF_FILE_PATH"));
        assertTrue(folder.isDirectory());

        // The reader opens the page map and starts the page service, which fetches the pages.
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        waitFor(() -> com.obnomex.pdf.PdfReaderActivity.getDocument() != null);
        assertEquals(4, com.obnomex.pdf.PdfReaderActivity.getDocument().getPageCount());
        assertFalse(new File(folder, "3.pdf").exists());
        Robolectric.buildService(com.obnomex.pdf.PdfPPDService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> new File(folder, "3.pdf").isFile() && new File(folder, "4.pdf").isFile());

        // The search lists the one page with "Seite 3"; a tap on the hit shows that page.
        reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        ((android.widget.EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("Seite 3");
        android.widget.ListView hits = reader.findViewById(R.id.pdfSearchListView);
        waitFor(() -> hits.getAdapter().getCount() == 2);
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        waitFor(() -> reader.getCurrentPageNumber() == 3);
        // The reader logs out again (the menu's logout).
        logOut();
    }

    @Test
    public void anIssueWithASupplementOpensItsDetailsFromTheArchive() throws Exception {
        ArchiveActivity archive = subscriberOpensTheArchive();

        // 48/2026 has the magazine beside it: its tile opens the details, which list both.
        ((archive.grid.BaseGridHolder) archive.recyclerView.findViewHolderForAdapterPosition(3)).onClick(null);
        android.content.Intent details = shadowOf(archive).getNextStartedActivity();
        assertEquals(5002, details.getIntExtra("EXTRA_DOCUMENT_ID", -1));
        ArchiveDetailsActivity shown = Robolectric.buildActivity(ArchiveDetailsActivity.class, details).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String texts = texts(shown.getWindow().getDecorView());
        assertTrue(texts, texts.matches(".*\\| DIE ZEIT \\| .* \\| ZEITmagazin \\| .*"));
        logOut();
    }

    /** A print subscriber opens the archive from the home screen: a year's header and four issues. */
    private static ArchiveActivity subscriberOpensTheArchive() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        assertEquals(AccessCheck.AccessResult.VALID, new PrintAboSubscription("leser@example.org", "geheim123").checkAccess());
        findButton(home.getWindow().getDecorView(), home.getString(R.string.gridArchiveTitle)).performClick();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> archive.adapter != null && archive.adapter.getItemCount() == 5);
        return archive;
    }

    @Test
    public void theNewInAppMessageShowsAfterTheLoadIsConfirmedAndTheMenuListsIt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // The load fetched the message and its page; its dialog shows the stored page.
        waitFor(() -> messageDialog(home, "pendingMessages") != null);
        android.webkit.WebView page = messageDialog(home, "pendingMessages").getView().findViewById(R.id.HelloMessageDialog_HelloWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "UTF-8").contains("Willkommen"));
        // Shown once, it is confirmed to the server.
        waitFor(() -> server.confirmedMessages().contains("1"));
        // A web link in it, as a tap hands it to the page's client, opens in the in-app browser.
        String link = server.baseUrl() + "/pages/promo.html";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        com.obnomex.p4p.InappBrowserActivity browser = Robolectric.buildActivity(com.obnomex.p4p.InappBrowserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(link, shadowOf((android.webkit.WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        messageDialog(home, "pendingMessages").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's entry for in-app messages is there and shows them all again.
        assertTrue(home.isInAppMessagesPresent());
        home.layoutShowAllInappMessages(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf((android.webkit.WebView) messageDialog(home, "pendingMessages").getView().findViewById(R.id.HelloMessageDialog_HelloWebView)).getLastLoadedUrl());
    }

    @Test
    public void theHelloAndUpdateMessagesShowOnceAfterTheLoadAndTheMenuShowsThemAgain() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.mainIssueCover.issue != null);
        // The config's hello and update messages, in one dialog.
        waitFor(() -> messageDialog(home, "helloMessageString") != null);
        android.os.Bundle shown = messageDialog(home, "helloMessageString").getArguments();
        assertTrue(shown.getString("helloMessageString").contains("Willkommen zurück"));
        assertTrue(shown.getString("updateMessageString").contains("Neu in dieser Version"));
        messageDialog(home, "helloMessageString").dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Shown once, they are cleared; the menu's entry (there while there are any) shows them again.
        assertFalse(App.getInstance().getState().getCatalog().getHelloMessage().isNormalMessageShown());
        assertTrue(home.hasUnreadMessages());
        home.layoutShowAllHelloMessages(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messageDialog(home, "helloMessageString").getArguments().getString("updateMessageString").contains("Neu in dieser Version"));
    }

    /** The shown message dialog whose arguments hold the key: in-app messages or hello messages. */
    public static com.obnomex.uilib.InAppMessageDialogFragment messageDialog(androidx.fragment.app.FragmentActivity home, String key) {
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.obnomex.uilib.InAppMessageDialogFragment && fragment.isAdded()
                    && fragment.getArguments().get(key) != null) {
                return (com.obnomex.uilib.InAppMessageDialogFragment) fragment;
            }
        }
        return null;
    }

    /** What the menu's logout does: every login is given up. */
    static void logOut() {
        for (Object check : AccessCheck.getRegistered()) {
            ((AccessCheck) check).unregister();
        }
    }

    static android.view.View findButton(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static String texts(android.view.View view) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : " | " + text;
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Writes what the activity's window shows to target/. */
    public static android.graphics.Bitmap screenshot(android.app.Activity activity, String name) throws java.io.IOException {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File("target", name))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
