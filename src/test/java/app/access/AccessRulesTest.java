package app.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

import de.torremex.diezeit.epaper.android.PrintAboSubscription;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;

/** The access rules, the purchase store and the catalog, on the JSON the publisher's server sends. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    /**
     * Milliseconds in a day, to set the check times relative to now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static PublisherServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port, so requests build their address from baseUrl.
        server = new PublisherServer(0, new File("stubs/publisher/data")).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Date day(String date) throws Exception {
        // The locale only fixes the parsing rules; the result is midnight in the default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(date);
    }

    private static ProductCatalog catalog() throws Exception {
        // The catalog comes zipped.
        try (ZipInputStream zip = new ZipInputStream(new URL(server.baseUrl() + "/catalog/de.zip").openStream())) {
            // Only the archive's first entry is read.
            zip.getNextEntry();
            return ProductCatalog.fromJson(new String(zip.readAllBytes(), StandardCharsets.UTF_8), "de");
        }
    }

    @Test
    public void catalogAndProductListParseAsTheServerSendsThem() throws Exception {
        AppConfig config = AppConfig.findByAppId(get("/config.json"), "zeit-epaper-android");
        assertNotNull(config);
        assertTrue(config.getGoogleSubsConfig().contains("de.zeit.abo.jahr"));

        ProductGroup zeit = catalog().getGroup(100);
        assertEquals(4, zeit.getDocuments().size());
        assertEquals("DIE ZEIT 50/2026", zeit.getLatestDocument().getTitle());
        // Looking up the exact release day returns the issue of that day.
        assertEquals(day("2026-11-19"), zeit.findDocument(day("2026-11-19")).getReleaseDate());
        assertTrue(zeit.findDocument(day("2026-11-26")).isPageByPage());
        assertFalse(zeit.findDocument(day("2026-11-19")).isPageByPage());
        assertEquals(365, zeit.getProduct("de.zeit.abo.jahr").getSubscriptionPeriod());

        assertEquals("de.zeit.abo.monat", ProductList.parse(get("/products.json")).getProduct(1).getProductId());
    }

    @Test
    public void boughtIssuesAndPassesOpenWhatTheyCoverAndComeBackFromTheStore() throws Exception {
        ProductGroup zeit = catalog().getGroup(100);
        Issue first = zeit.findDocument(day("2026-11-12"));
        Issue second = zeit.findDocument(day("2026-11-19"));
        Issue newest = zeit.getLatestDocument();
        File file = new File(folder.getRoot(), "purchases");
        // The same 16-byte key for both stores, so the second can read what the first saved.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

        PurchaseStore store = new PurchaseStore(file.getPath(), key);
        store.recordPurchase(first, "de.zeit.ausgabe", "T-1", "token-1", "de.zeit.ausgabe");
        // A week's pass covers the second issue's day and has ended before the newest one.
        store.createTimedPass(zeit, zeit.getProduct("de.zeit.abo.monat"), day("2026-11-18"), day("2026-11-25"),
                "T-2", "token-2", "de.zeit.abo.monat");
        assertTrue(store.save());

        // A second store on the same file shows that the purchases survive a save and load.
        PurchaseStore back = new PurchaseStore(file.getPath(), key);
        assertTrue(back.load());
        // The saving store and the loaded one must give the same answers.
        for (PurchaseStore s : new PurchaseStore[] {store, back}) {
            assertTrue(s.hasAccess(first));
            assertTrue(s.hasAccess(second));
            assertFalse(s.hasAccess(newest));
        }
        assertEquals("T-1", back.findByTransactionId("T-1").getTransactionId());
    }

    /**
     * Two times in milliseconds (0 for no grace start), then the account's name and password,
     * stored under id 10000.
     */
    private static void saveCheckState(long lastChecked, long graceStarted) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(lastChecked);
        out.writeLong(graceStarted);
        out.writeUTF("leser@example.org");
        out.writeUTF("geheim123");
        App.getInstance().getPurchaseCache().putData(10000, bytes.toByteArray());
    }

    @Test
    public void printSubscriptionOpensForADayThenAGraceWeek() throws Exception {
        // The stores the app's load opens for its account.
        App.getInstance().initialize();
        SessionState.initSession(App.getInstance(), "NULL_ACCOUNT_UID");
        App.getInstance().initStores("zeit-epaper-android");
        long now = System.currentTimeMillis();
        // Checked half a day ago: within the day, access holds.
        saveCheckState(now - DAY / 2, 0);
        assertTrue(new PrintAboSubscription().hasAccess());

        // A day after the last check the grace week starts, and is saved.
        saveCheckState(now - 2 * DAY, 0);
        PrintAboSubscription lapsed = new PrintAboSubscription();
        assertTrue(lapsed.hasAccess());
        assertTrue(lapsed.needsRecheck());

        // Grace started six days ago: still inside the week.
        saveCheckState(now - 10 * DAY, now - 6 * DAY);
        assertTrue(new PrintAboSubscription().hasAccess());
        // Eight days into grace: past the week, access ends.
        saveCheckState(now - 10 * DAY, now - 8 * DAY);
        assertFalse(new PrintAboSubscription().hasAccess());
    }
}
