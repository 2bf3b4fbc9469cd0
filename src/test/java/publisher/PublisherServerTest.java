package publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PublisherServerTest {

    private PublisherServer server;

    @Before
    public void start() throws Exception {
        server = new PublisherServer(0, new File("stubs/publisher/data")).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpURLConnection open(String url, String method, String form, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private byte[] fetch(String url, String method, String form) throws Exception {
        HttpURLConnection connection = open(url, method, form, null, null);
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private JSONObject first(String url, String method, String form) throws Exception {
        return new JSONArray(new String(fetch(url, method, form), StandardCharsets.UTF_8)).getJSONObject(0);
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void answersEachKindOfRequestFromTheDataFolder() throws Exception {
        String base = server.baseUrl();
        JSONObject config = first(server.configUrl(), "GET", null);
        assertEquals("zeit-epaper-android", config.getString("appId"));
        assertTrue(config.getString("paymentsList").startsWith(base));

        String catalogUrl = config.getJSONObject("countryPdfPlaceJSON").getJSONArray("de").getJSONObject(0).getString("pubPdfPlacesJSONZIP");
        byte[] catalogZip = fetch(catalogUrl, "GET", null);
        assertEquals(List.of("catalog.json"), entries(catalogZip));
        ZipInputStream catalogIn = new ZipInputStream(new ByteArrayInputStream(catalogZip));
        catalogIn.getNextEntry();
        JSONObject group = new JSONArray(new String(catalogIn.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
        JSONArray documents = group.getJSONArray("documents");
        assertEquals(4, documents.length());
        assertEquals("03/12/26", documents.getJSONObject(3).getString("release_date_full"));

        JSONArray products = new JSONArray(new String(fetch(config.getString("bundlesJSONUrl"), "GET", null), StandardCharsets.UTF_8));
        assertEquals("de.zeit.abo.monat", products.getJSONObject(0).getString("productId"));

        String issueZipUrl = base + "/pdf/published/company/7/pdfplace/100/files/5003/5003.zip";
        byte[] issueZip = fetch(issueZipUrl, "GET", null);
        assertEquals(documents.getJSONObject(3).getInt("pdf_size"), issueZip.length);
        List<String> names = entries(issueZip);
        assertTrue(names.containsAll(List.of("5003.pdf", "cover.jpg", "media.json", "wordindex/1.json", "wordindex/5.json")));
        assertEquals(List.of("5003.pdf", "cover.jpg", "media.json", "wordindex/1.json", "wordindex/2.json"),
                entries(fetch(issueZipUrl.replace(".zip", ".preview.zip"), "GET", null)));
        byte[] cover = fetch(documents.getJSONObject(3).getString("cover"), "GET", null);
        assertEquals(0xFF, cover[0] & 0xFF);

        assertTrue(new String(fetch(config.getString("impressumUrl"), "GET", null), StandardCharsets.UTF_8).contains("Impressum"));
        assertEquals(0, first(config.getString("paymentsList").replace("%@", "UNBEKANNT"), "POST", "p4p_api=1")
                .getJSONArray("payments").length());
        assertEquals("inactive", first(config.getString("paymentsBuyV2"), "POST", "product_id=de.zeit.abo.monat&appid=AB12CD34EF")
                .getString("accessStatus"));
        assertEquals(28, first(base + "/api/coupon", "POST", "udid=x&code=ZEIT-PROBE-4").getInt("days"));
        assertEquals("error", first(base + "/api/coupon", "POST", "udid=x&code=FALSCH").getString("status"));
        assertEquals("AB12CD34EF", first(config.getString("getAppIdUrl") + "?appid=AB12CD34EF", "GET", null).getString("userName"));
        assertEquals("error", first(config.getString("getAppIdUrl") + "?appid=NIEMAND", "GET", null).getString("status"));
        assertEquals(10, first(base + "/api/sync", "GET", null).getString("appId").length());

        JSONArray messages = first(base + "/msg/inappmsg/get", "POST", "applicationId=a&udid=b").getJSONArray("messages");
        assertTrue(new String(fetch(messages.getJSONObject(0).getString("msg"), "GET", null), StandardCharsets.UTF_8).contains("Willkommen"));
        first(base + "/msg/inappmsg/confirm", "POST", "applicationId=a&udid=b&msgId=1");
        assertEquals(List.of("1"), server.confirmedMessages());

        fetch(base + "/track", "POST", "{\"e\":1}\n{\"e\":2}");
        assertEquals(1, server.trackingBatches());
        assertEquals(2, server.trackingEvents());
    }

    @Test
    public void printSubscriptionCheckTakesTheUsersPasswordOnly() throws Exception {
        String url = server.baseUrl() + "/api/printabo";
        HttpURLConnection right = open(url, "GET", null, "leser@example.org", "geheim123");
        assertEquals(200, right.getResponseCode());
        assertTrue(right.getHeaderField("Set-Cookie").startsWith("token="));
        assertEquals(401, open(url, "GET", null, "leser@example.org", "falsch").getResponseCode());
        assertEquals(401, open(url, "GET", null, null, null).getResponseCode());
    }
}
