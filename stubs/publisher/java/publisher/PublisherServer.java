package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's server, which can't be had here: a small working replacement on
 * 127.0.0.1 that answers the app's requests in the shapes the app parses. Every answer is
 * computed from the data folder (publication.json, purchases.json, coupons.json, users.json,
 * messages.json, pages/); the issue files (a PDF made with PDFBox, its cover, media.json and the
 * word index) are built from publication.json when first asked for, the media icons and the
 * article template in code.
 *
 * Start: java publisher.PublisherServer [port] [data folder]; the port also comes from the
 * system property publisher.port (0 picks a free one).
 */
public final class PublisherServer {

    private static final float PAGE_WIDTH = 595, PAGE_HEIGHT = 842, FONT_SIZE = 18;

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, byte[]> issueFiles = new ConcurrentHashMap<>();
    private final List<String> confirmedMessages = new ArrayList<>();
    private final Map<String, List<JSONObject>> redeemed = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushStates = new ConcurrentHashMap<>();
    private final java.util.Set<String> syncedDevices = ConcurrentHashMap.newKeySet();
    private final AtomicInteger trackingBatches = new AtomicInteger();
    private final AtomicInteger trackingEvents = new AtomicInteger();

    public PublisherServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("publisher.port", 8088);
        File data = new File(args.length > 1 ? args[1] : "stubs/publisher/data");
        PublisherServer server = new PublisherServer(port, data).start();
        System.out.println("Publisher stand-in at " + server.baseUrl());
    }

    public PublisherServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL of the remote config, which names every other URL. */
    public String configUrl() {
        return baseUrl() + "/config.json";
    }

    /** Whether the device registered under the app id gets notifications. */
    public boolean pushEnabled(String appId) {
        return pushStates.getOrDefault(appId, false);
    }

    public int trackingBatches() {
        return trackingBatches.get();
    }

    public int trackingEvents() {
        return trackingEvents.get();
    }

    public synchronized List<String> confirmedMessages() {
        return new ArrayList<>(confirmedMessages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(exchange, body);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/config.json")) {
                json(exchange, new JSONArray().put(config()));
            } else if (path.startsWith("/catalog/")) {
                send(exchange, 200, "application/zip", zip("catalog.json", catalog().toString().getBytes(StandardCharsets.UTF_8)));
            } else if (path.equals("/products.json")) {
                json(exchange, productList());
            } else if (path.startsWith("/pages/")) {
                File page = new File(new File(dataDir, "pages"), path.substring("/pages/".length()));
                if (page.isFile() && !path.contains("..")) {
                    send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/richmedia/icons.zip")) {
                send(exchange, 200, "application/zip", iconsZip());
            } else if (path.equals("/templates/article.zip")) {
                send(exchange, 200, "application/zip", zip("index.html", ARTICLE_TEMPLATE.getBytes(StandardCharsets.UTF_8)));
            } else if (path.startsWith("/teaser/") && path.endsWith(".xml")) {
                teaser(exchange, path.substring("/teaser/".length(), path.length() - ".xml".length()));
            } else if (path.startsWith("/pdf/published/")) {
                issueFile(exchange, path);
            } else if (path.equals("/push")) {
                // The push server: a device registers its token, then switches its notifications.
                String opcode = params.getOrDefault("opcode", "");
                if (opcode.startsWith("setpushstate")) {
                    pushStates.put(params.getOrDefault("appid", ""), opcode.equals("setpushstateon"));
                }
                send(exchange, 200, "application/json", new JSONObject().put("errorCode", opcode.isEmpty() ? "ERROR" : "OK")
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/api/article/generate-token/\\d+/\\d+\\.json")) {
                // A share link's token for one article of an issue.
                String article = path.substring("/api/article/generate-token/".length(), path.length() - ".json".length());
                String token = sha1Hex(article).substring(0, 16);
                send(exchange, 200, "application/json", new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/sync")) {
                // A device the server has not seen before is new on its first sync; it keeps an app id it has.
                boolean isNew = syncedDevices.add(params.getOrDefault("udid", ""));
                String appId = params.getOrDefault("appid", "").isEmpty() ? appIdFor(account(params)) : params.get("appid");
                json(exchange, ok().put("appId", appId).put("new", isNew ? 1 : 0).put("reset", 0));
            } else if (path.equals("/api/confirm") || path.equals("/api/validate") || path.equals("/api/appdata")
                    || path.equals("/push/register") || path.equals("/push/unregister") || path.equals("/push/confirm")
                    || path.equals("/api/probe")) {
                json(exchange, ok());
            } else if (path.equals("/api/payments")) {
                json(exchange, ok().put("payments", payments(account(params))));
            } else if (path.equals("/api/access")) {
                json(exchange, access(params));
            } else if (path.equals("/api/coupon")) {
                json(exchange, coupon(params.get("code"), account(params)));
            } else if (path.equals("/api/appid")) {
                json(exchange, appIdLookup(params.get("appid")));
            } else if (path.equals("/api/printabo")) {
                printAbo(exchange);
            } else if (path.equals("/msg/inappmsg/get")) {
                json(exchange, ok().put("messages", messages()));
            } else if (path.equals("/msg/inappmsg/confirm")) {
                synchronized (this) {
                    confirmedMessages.add(params.get("msgId"));
                }
                json(exchange, ok());
            } else if (path.equals("/push/msg/pushmsg/confirm")) {
                // A push message opened on the device, by its tracking id.
                synchronized (this) {
                    confirmedMessages.add(params.get("trackId"));
                }
                json(exchange, ok());
            } else if (path.startsWith("/track/") && path.endsWith(".config.json")) {
                // The app's event tracker: where to send, how often, and how many at once.
                send(exchange, 200, "application/json", new JSONObject().put("url", baseUrl() + "/track/events")
                        .put("minRequestIntervalSeconds", 10).put("maxEventsPerRequest", 10).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/track/events")) {
                trackingBatches.incrementAndGet();
                trackingEvents.addAndGet(new JSONArray(params.getOrDefault("ev", "[]")).length());
                send(exchange, 200, "application/json", ok().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/track")) {
                trackingBatches.incrementAndGet();
                trackingEvents.addAndGet(body.isEmpty() ? 0 : body.split("\n").length);
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // An issue's title and teaser, by its release date, as the home screen reads them.
    private void teaser(HttpExchange exchange, String date) throws Exception {
        for (JSONObject group : objects(publication().getJSONArray("groups"))) {
            for (JSONObject issue : objects(group.getJSONArray("issues"))) {
                if (issue.getString("date").equals(date)) {
                    String xml = "<issue><title>" + issue.getString("name") + "</title><teaser>Ausgabe " + issue.getString("issue")
                            + " mit " + issue.getInt("pages") + " Seiten</teaser></issue>";
                    send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // The query and, for a form POST, the body: the app moves its query into the body.
    private static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type")) ? body : "";
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.putIfAbsent(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private JSONObject publication() throws Exception {
        return new JSONObject(read("publication.json"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok").put("currentDate", now());
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("status", "error").put("error", message);
    }

    JSONObject config() throws Exception {
        JSONObject pub = publication();
        String base = baseUrl();
        String modified = now();
        JSONObject country = new JSONObject()
                .put("pubPdfPlacesJSONZIP", base + "/catalog/de.zip")
                .put("pubPdfPlacesJSON", base + "/catalog/de.json")
                .put("advertisementsJSON", "").put("categoriesJSON", "").put("pdfCategoriesJSON", "");
        JSONObject files = new JSONObject()
                .put("EOL_MESSAGE", new JSONObject().put("url", base + "/pages/eol.html").put("modified", modified))
                .put("FIRST_START_MESSAGE", new JSONObject().put("url", base + "/pages/first-start.html").put("modified", modified));
        return new JSONObject()
                .put("appId", pub.getString("appId"))
                .put("companyId", pub.getInt("companyId"))
                .put("companyName", pub.getString("companyName"))
                .put("advertisementsJSON", "").put("advertisementsJSONUpdate", modified)
                .put("pdfCategoriesJSON", "").put("pdfCategoriesJSONUpdate", modified)
                .put("couponCheck", base + "/api/coupon?udid=%@&code=%@")
                .put("crashreportURL", base + "/crash")
                .put("getAppIdUrl", base + "/api/appid")
                .put("minVersion", "1.0")
                .put("paymentsBuyV2", base + "/api/access")
                .put("paymentsList", base + "/api/payments?udid=%@")
                .put("paymentsProbeAbo", base + "/api/probe")
                .put("syncUrl", base + "/api/sync")
                .put("confirmUrl", base + "/api/confirm")
                .put("appDataUrl", base + "/api/appdata")
                .put("validateUrl", base + "/api/validate")
                .put("aboStatusUrl", base + "/api/printabo")
                .put("trackingUrl", base + "/track")
                .put("pdfPlacesJSONUpdate", modified)
                .put("productsJSON", base + "/products.json").put("productsJSONUpdate", modified)
                .put("bundlesJSONUrl", base + "/products.json").put("bundlesJSONModified", modified)
                .put("pubPdfPlacesJSON", base + "/catalog/de.json")
                .put("pubPdfPlacesJSONZIP", base + "/catalog/de.zip")
                .put("pushServerUrl", base + "/push")
                .put("registerDeviceUrl", base + "/push/register")
                .put("unregisterDeviceUrl", base + "/push/unregister")
                .put("setResetFlagUrl", base + "/api/reset")
                .put("resetAppIdUrl", base + "/api/reset")
                .put("renderTimeout", 30)
                .put("topTitleLimit", 40)
                .put("updateText", "Eine neue Version der App ist verfügbar.")
                .put("impressumUrl", base + "/pages/imprint.html").put("impressumModified", modified)
                .put("privacyUrl", base + "/pages/privacy.html").put("privacyModified", modified)
                .put("filesHTML", files)
                .put("inAppMsg", true)
                .put("messageActive", 1).put("helloMessages", pub.getJSONObject("helloMessages"))
                .put("feedbackEmail", new JSONObject().put("de", pub.getString("feedbackEmail")))
                .put("parameters", new JSONObject().put("secureDownload", "0").put("privacyUrl", base + "/pages/privacy.html")
                        .put("googleSubsConfig", subscriptions(pub).toString()).put("shareArtBaseUrl", base))
                .put("countryPdfPlaceJSON", new JSONObject().put("de", new JSONArray().put(country)))
                .put("richmediaIconsZipModified", modified).put("richmediaIconsZipUrl", base + "/richmedia/icons.zip")
                .put("avTemplateZipModified", modified).put("avTemplateZipAndroidUrl", base + "/templates/article.zip")
                .put("akamaiUrl", base + "/pdf/");
    }

    /** The store's subscription products (those for more than one issue), each without a suffix. */
    private static JSONObject subscriptions(JSONObject pub) throws Exception {
        JSONObject subs = new JSONObject();
        JSONArray groups = pub.getJSONArray("groups");
        for (int g = 0; g < groups.length(); g++) {
            JSONArray products = groups.getJSONObject(g).getJSONArray("products");
            for (int p = 0; p < products.length(); p++) {
                if (products.getJSONObject(p).getInt("subscriptionPeriod") > 1) {
                    subs.put(products.getJSONObject(p).getString("productId"), "");
                }
            }
        }
        return subs;
    }

    private static String datePart(String date, String pattern) throws Exception {
        return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
    }

    String fileUrl(int companyId, int groupId, int issueId, String name) {
        return baseUrl() + "/pdf/published/company/" + companyId + "/pdfplace/" + groupId + "/files/" + issueId + "/" + name;
    }

    JSONArray catalog() throws Exception {
        JSONObject pub = publication();
        JSONArray groups = new JSONArray();
        for (JSONObject group : objects(pub.getJSONArray("groups"))) {
            groups.put(catalogGroup(pub, group));
        }
        return groups;
    }

    // A group of the catalog with its issues, and its subgroups (a supplement such as a magazine) under "groups".
    private JSONObject catalogGroup(JSONObject pub, JSONObject group) throws Exception {
        int groupId = group.getInt("groupId");
        JSONArray documents = new JSONArray();
        for (JSONObject issue : objects(group.getJSONArray("issues"))) {
            int id = issue.getInt("id");
            byte[] zip = issueZip(pub.getInt("companyId"), group, issue);
            documents.put(new JSONObject()
                    .put("id", id).put("groupId", groupId).put("name", issue.getString("name"))
                    .put("issue", issue.getString("issue")).put("filetype", "pdf").put("compression", "zip")
                    .put("media_size", 0).put("hasMedia", true).put("pages", issue.getInt("pages"))
                    .put("pdf_size", zip.length).put("issue_zip", id + ".zip").put("pageByPage", issue.optBoolean("pageByPage") ? 1 : 0)
                    .put("release_date_full", datePart(issue.getString("date"), "dd/MM/yy"))
                    .put("pdf_update", issue.getString("date") + " 06:00:00")
                    .put("media_update", issue.getString("date") + " 06:00:00")
                    .put("cover", fileUrl(pub.getInt("companyId"), groupId, id, "cover.jpg"))
                    .put("products", new JSONArray().put(new JSONObject()
                            .put("productId", "de.zeit.ausgabe." + id).put("available", 1).put("price", issue.optString("price")))));
        }
        JSONArray products = new JSONArray();
        for (JSONObject product : objects(group.getJSONArray("products"))) {
            products.put(new JSONObject(product.toString()));
        }
        JSONObject result = new JSONObject()
                .put("groupId", groupId).put("groupName", group.getString("groupName"))
                .put("order", group.optInt("order", 1))
                .put("groupProperties", group.optJSONObject("properties") == null ? new JSONObject() : group.getJSONObject("properties"))
                .put("products", products).put("documents", documents);
        if (group.has("subgroups")) {
            JSONArray subgroups = new JSONArray();
            for (JSONObject subgroup : objects(group.getJSONArray("subgroups"))) {
                subgroups.put(catalogGroup(pub, subgroup));
            }
            result.put("groups", subgroups);
        }
        return result;
    }

    // The groups and their subgroups.
    private static List<JSONObject> allGroups(JSONObject pub) throws Exception {
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject group : objects(pub.getJSONArray("groups"))) {
            groups.add(group);
            groups.addAll(objects(group.optJSONArray("subgroups") == null ? new JSONArray() : group.getJSONArray("subgroups")));
        }
        return groups;
    }

    JSONArray productList() throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject group : objects(publication().getJSONArray("groups"))) {
            for (JSONObject product : objects(group.getJSONArray("products"))) {
                list.put(new JSONObject()
                        .put("id", list.length() + 1).put("productId", product.getString("productId"))
                        .put("title", group.getString("groupName") + " " + product.getInt("subscriptionPeriod") + " Tage")
                        .put("languageCode", "de").put("available", product.optInt("available", 1))
                        .put("elements", new JSONArray().put(new JSONObject()
                                .put("pdfPlaceId", group.getInt("groupId"))
                                .put("subscriptionPeriod", product.getInt("subscriptionPeriod"))
                                .put("productId", product.getString("productId")))));
            }
        }
        return list;
    }

    // The account a request speaks for: its app id, else its device id.
    private static String account(Map<String, String> params) {
        String appId = params.get("appid") != null ? params.get("appid") : params.get("appId");
        return appId != null && !appId.isEmpty() ? appId : params.getOrDefault("udid", "");
    }

    // A device's app id: the id a user record gives it, else ten characters of the device id.
    String appIdFor(String account) throws Exception {
        for (JSONObject user : objects(new JSONArray(read("users.json")))) {
            if (user.getString("appId").equals(account)) {
                return account;
            }
        }
        return sha1Hex(account).substring(0, 10).toUpperCase(Locale.US);
    }

    private static String sha1Hex(String text) throws Exception {
        return String.format("%040x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    JSONArray payments(String account) throws Exception {
        JSONObject all = new JSONObject(read("purchases.json"));
        JSONArray payments = all.has(account) ? all.getJSONArray(account) : new JSONArray();
        for (JSONObject coupon : redeemed.getOrDefault(account, Collections.emptyList())) {
            payments.put(coupon);
        }
        return payments;
    }

    // The access check for one product: active while a recorded purchase covers the date.
    JSONObject access(Map<String, String> params) throws Exception {
        String account = account(params);
        String productId = params.getOrDefault("product_id", "");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = params.containsKey("date") ? day.parse(params.get("date")) : new Date();
        for (JSONObject payment : objects(payments(account))) {
            if (!payment.getJSONObject("product").getString("productId").equals(productId)) {
                continue;
            }
            for (JSONObject purchase : objects(payment.getJSONArray("purchases"))) {
                Calendar end = Calendar.getInstance();
                end.setTime(day.parse(purchase.getString("date")));
                Date start = end.getTime();
                end.add(Calendar.DAY_OF_YEAR, purchase.getInt("days"));
                if (!date.before(start) && date.before(end.getTime())) {
                    return ok().put("accessStatus", "active").put("tryAgain", false)
                            .put("startDate", purchase.getString("date")).put("days", purchase.getInt("days"))
                            .put("orderId", purchase.optString("transactionId", null)).put("payments", payments(account));
                }
            }
        }
        return ok().put("accessStatus", "inactive").put("tryAgain", false);
    }

    /** Checks a coupon code; a valid one is redeemed for the account and stands in its payments. */
    JSONObject coupon(String code, String account) throws Exception {
        JSONObject coupons = new JSONObject(read("coupons.json"));
        if (code == null || !coupons.has(code)) {
            return error("Der Gutscheincode ist ungültig.");
        }
        JSONObject coupon = coupons.getJSONObject(code);
        JSONObject answer = ok().put("currentDate", now()).put("pdfPlace", coupon.getInt("pdfPlace"))
                .put("days", coupon.getInt("days")).put("orderId", coupon.optString("orderId", code));
        JSONObject payment = new JSONObject().put("groupID", coupon.getInt("pdfPlace"))
                .put("product", new JSONObject().put("productId", "COUPON-" + code.toUpperCase(Locale.ROOT))
                        .put("subscriptionPeriod", Math.max(1, coupon.getInt("days"))))
                .put("purchases", new JSONArray().put(new JSONObject()
                        .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                        .put("days", Math.max(1, coupon.getInt("days"))).put("transactionId", answer.getString("orderId"))));
        if (coupon.has("pdfDocument")) {
            answer.put("pdfDocument", coupon.getInt("pdfDocument"));
            payment.put("issueID", coupon.getInt("pdfDocument"));
        }
        redeemed.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(payment);
        return answer;
    }

    JSONObject appIdLookup(String appId) throws Exception {
        for (JSONObject user : objects(new JSONArray(read("users.json")))) {
            if (user.getString("appId").equalsIgnoreCase(appId == null ? "" : appId)) {
                return ok().put("userName", user.getString("appId"))
                        .put("accountData", new JSONObject().put("customerId", user.getString("customerId")))
                        .put("payments", payments(user.getString("appId")));
            }
        }
        return error("Diese App-ID ist unbekannt.");
    }

    // The print-subscription check: basic auth against users.json; on success a session cookie
    // whose token carries the customer id.
    private void printAbo(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (JSONObject user : objects(new JSONArray(read("users.json")))) {
                if (credentials.length == 2 && user.getString("user").equals(credentials[0])
                        && user.getString("password").equals(credentials[1])) {
                    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                    String token = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                            + encoder.encodeToString(new JSONObject().put("id", user.getString("customerId")).toString().getBytes(StandardCharsets.UTF_8)) + ".";
                    exchange.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
                    json(exchange, ok().put("customerId", user.getString("customerId")));
                    return;
                }
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"abo\"");
        send(exchange, 401, "application/json", new JSONArray().put(error("Benutzername oder Passwort falsch.")).toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONArray messages() throws Exception {
        JSONArray messages = new JSONArray();
        for (JSONObject stored : objects(new JSONArray(read("messages.json")))) {
            JSONObject message = new JSONObject(stored.toString());
            message.put("msg", baseUrl() + "/pages/" + message.remove("page"));
            messages.put(message);
        }
        return messages;
    }

    // Issue files: /pdf/published/company/{c}/pdfplace/{g}/files/{id}/{name} and the covers under
    // /pages/{id}/pdf-{id}-page-0-cover(-big).jpg.
    private void issueFile(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject pub = publication();
        if (parts.length >= 10) {
            int groupId = Integer.parseInt(parts[6]);
            int issueId = Integer.parseInt(parts[8]);
            String name = parts[9];
            for (JSONObject group : allGroups(pub)) {
                for (JSONObject issue : objects(group.getJSONArray("issues"))) {
                    if (group.getInt("groupId") != groupId || issue.getInt("id") != issueId) {
                        continue;
                    }
                    byte[] zip = issueZip(pub.getInt("companyId"), group, issue);
                    if (issue.optBoolean("pageByPage") && name.matches(issueId + "\\.\\d+\\.zip")) {
                        // One page of a page-by-page issue: {id}.{page}.zip holding {page}.pdf.
                        int page = Integer.parseInt(name.split("\\.")[1]);
                        send(exchange, 200, "application/zip", zip(page + ".pdf", pagePdf(issue, page - 1)));
                    } else if (name.endsWith(".preview.zip")) {
                        send(exchange, 200, "application/zip", issueZip(pub.getInt("companyId"), group, previewOf(issue)));
                    } else if (name.endsWith(".zip")) {
                        sendRange(exchange, zip);
                    } else if (name.endsWith(".jpg")) {
                        send(exchange, 200, "image/jpeg", cover(issue));
                    } else {
                        break;
                    }
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject previewOf(JSONObject issue) throws Exception {
        return new JSONObject(issue.toString()).put("pages", Math.min(2, issue.getInt("pages"))).put("preview", true).put("pageByPage", false);
    }

    private static String pageText(JSONObject issue, int page) throws Exception {
        return issue.getString("name") + " Seite " + (page + 1);
    }

    byte[] pdf(JSONObject issue) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            for (int page = 0; page < issue.getInt("pages"); page++) {
                PDPage pdfPage = new PDPage(new PDRectangle(PAGE_WIDTH, PAGE_HEIGHT));
                document.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.setNonStrokingColor(0.1f, 0.1f, 0.1f);
                    content.addRect(40, PAGE_HEIGHT - 140, PAGE_WIDTH - 80, 60);
                    content.fill();
                    content.setNonStrokingColor(0.85f, 0.2f, 0.2f);
                    content.addRect(40, 80, PAGE_WIDTH - 80, PAGE_HEIGHT - 260);
                    content.fill();
                    content.beginText();
                    content.setNonStrokingColor(0f, 0f, 0f);
                    content.setFont(font, FONT_SIZE);
                    content.newLineAtOffset(40, PAGE_HEIGHT - 60);
                    content.showText(pageText(issue, page));
                    content.endText();
                    if (page + 1 == issue.optInt("puzzlePage")) {
                        drawPuzzle(content);
                    }
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // The puzzle page's crossword: rows of cells, "#" a blocked cell, at PUZZLE_LEFT/PUZZLE_TOP
    // from the page's top left, each PUZZLE_CELL wide and high.
    private static final String[] PUZZLE = {".....", ".#.#.", "....."};
    private static final int PUZZLE_LEFT = 100, PUZZLE_TOP = 300, PUZZLE_CELL = 40;

    private static void drawPuzzle(PDPageContentStream content) throws Exception {
        for (int row = 0; row < PUZZLE.length; row++) {
            for (int column = 0; column < PUZZLE[row].length(); column++) {
                float x = PUZZLE_LEFT + column * PUZZLE_CELL, y = PAGE_HEIGHT - PUZZLE_TOP - (row + 1) * PUZZLE_CELL;
                boolean blocked = PUZZLE[row].charAt(column) == '#';
                content.setNonStrokingColor(blocked ? 0f : 1f, blocked ? 0f : 1f, blocked ? 0f : 1f);
                content.addRect(x, y, PUZZLE_CELL, PUZZLE_CELL);
                content.fill();
                content.setStrokingColor(0f, 0f, 0f);
                content.addRect(x, y, PUZZLE_CELL, PUZZLE_CELL);
                content.stroke();
            }
        }
    }

    // The puzzle page's objects, as the reader parses them: the grid's box and its cells (an
    // empty cell "e", a blocked one ""), in points from the page's top left.
    static JSONArray puzzleObjects() throws Exception {
        JSONArray rows = new JSONArray();
        for (int row = 0; row < PUZZLE.length; row++) {
            JSONArray cells = new JSONArray();
            for (int column = 0; column < PUZZLE[row].length(); column++) {
                int left = PUZZLE_LEFT + column * PUZZLE_CELL, top = PUZZLE_TOP + row * PUZZLE_CELL;
                cells.put(new JSONObject().put("t", PUZZLE[row].charAt(column) == '#' ? "" : "e")
                        .put("b", new JSONArray().put(left).put(top).put(left + PUZZLE_CELL).put(top + PUZZLE_CELL)));
            }
            rows.put(cells);
        }
        int width = PUZZLE[0].length() * PUZZLE_CELL, height = PUZZLE.length * PUZZLE_CELL;
        return new JSONArray().put(new JSONObject().put("type", "CROSSWORD")
                .put("page", new JSONObject().put("w", (int) PAGE_WIDTH).put("h", (int) PAGE_HEIGHT))
                .put("b", new JSONArray().put(PUZZLE_LEFT).put(PUZZLE_TOP).put(PUZZLE_LEFT + width).put(PUZZLE_TOP + height))
                .put("specData", new JSONObject().put("type", "GENERIC").put("horizontalCellsCount", PUZZLE[0].length())
                        .put("verticalCellsCount", PUZZLE.length).put("cells", rows)));
    }

    byte[] pagePdf(JSONObject issue, int page) throws Exception {
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(pdf(issue)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int other = document.getNumberOfPages() - 1; other >= 0; other--) {
                if (other != page) {
                    document.removePage(other);
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // The word index of one page, as the reader's search reads it: each word with its box.
    static JSONObject wordIndex(JSONObject issue, int page) throws Exception {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        JSONArray words = new JSONArray();
        float x = 40, space = font.getStringWidth(" ") / 1000 * FONT_SIZE;
        float bottom = PAGE_HEIGHT - 60 + font.getFontDescriptor().getDescent() / 1000 * FONT_SIZE;
        float top = PAGE_HEIGHT - 60 + font.getFontDescriptor().getAscent() / 1000 * FONT_SIZE;
        for (String word : pageText(issue, page).split(" ")) {
            float width = font.getStringWidth(word) / 1000 * FONT_SIZE;
            words.put(new JSONObject().put("t", word).put("x1", String.valueOf(x)).put("y1", String.valueOf(bottom))
                    .put("x2", String.valueOf(x + width)).put("y2", String.valueOf(top)));
            x += width + space;
        }
        return new JSONObject().put("pageWidth", PAGE_WIDTH).put("pageHeight", PAGE_HEIGHT).put("words", words);
    }

    // media.json: a link to the imprint on page 1 and an article on page 2.
    JSONObject media(JSONObject issue) throws Exception {
        JSONObject media = new JSONObject();
        media.put("1", new JSONArray().put(new JSONObject().put("media_type", "url").put("page", 1)
                .put("x", 40).put("y", 702).put("width", 515).put("height", 60)
                .put("media_source", baseUrl() + "/pages/imprint.html")));
        if (issue.getInt("pages") > 1) {
            media.put("2", new JSONArray().put(new JSONObject().put("media_type", "article_json").put("page", 2)
                    .put("x", 40).put("y", 180).put("width", 515).put("height", 582)
                    .put("articleId", issue.getInt("id") * 10 + 2).put("documentId", issue.getInt("id"))
                    .put("hauptzeile", "Leitartikel").put("rubrik", "Politik").put("resort", "politik").put("rmId", issue.getInt("id") * 10 + 2)
                    .put("content", new JSONObject().put("text", pageText(issue, 1)).put("body", "<p>" + pageText(issue, 1) + "</p>"))));
        }
        if (issue.has("mediaPages")) {
            // One medium of each other kind: a video, an HTML5 page and a link to the last page
            // on the first media page, a photo, a gallery and a Brightcove video on the second.
            int first = issue.getJSONArray("mediaPages").getInt(0), second = issue.getJSONArray("mediaPages").getInt(1);
            media.put(String.valueOf(first), new JSONArray()
                    .put(medium("video", first, 100, 200, "film.mp4"))
                    .put(medium("html5", first, 100, 400, "quiz.zip"))
                    .put(medium("pdf_page", first, 100, 600, null).put("goToPage", issue.getInt("pages"))));
            media.put(String.valueOf(second), new JSONArray()
                    .put(medium("photo", second, 100, 200, "bild1.jpg"))
                    .put(medium("gallery", second, 100, 450, null).put("media_source", new JSONArray().put("bild1.jpg").put("bild2.jpg"))
                            .put("properties", new JSONObject().put("bild1.jpg", new JSONObject().put("title", "Bild 1"))
                                    .put("bild2.jpg", new JSONObject().put("title", "Bild 2"))))
                    .put(medium("brightcove", second, 100, 700, baseUrl() + "/video/" + issue.getInt("id") + ".mp4")));
        }
        return media;
    }

    // A medium of media.json, its box on the 768x1024 page the reader scales from.
    private static JSONObject medium(String type, int page, int x, int y, String source) throws Exception {
        JSONObject medium = new JSONObject().put("media_type", type).put("page", page).put("x", x).put("y", y).put("width", 250).put("height", 150);
        return source == null ? medium : medium.put("media_source", source);
    }

    // A plain picture of one colour, as the media pages and the media icons show.
    private static byte[] picture(java.awt.Color color, int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    // The reader's media icons, a colour for each media type the pages carry besides articles.
    private static final Map<String, java.awt.Color> ICONS = Map.of("url", java.awt.Color.GRAY, "video", java.awt.Color.RED,
            "html5", java.awt.Color.GREEN, "pdf_page", java.awt.Color.CYAN, "photo", java.awt.Color.MAGENTA,
            "gallery", java.awt.Color.YELLOW, "brightcove", java.awt.Color.PINK);

    // The icons zip: icons.json, a Retina icon centred on the medium's box for each type, beside the icons' files.
    static byte[] iconsZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSONArray icons = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, java.awt.Color> icon : ICONS.entrySet()) {
                icons.put(new JSONObject().put("media_type", icon.getKey()).put("resolution", "Retina")
                        .put("position", "center").put("icon", icon.getKey() + ".png"));
                put(zip, icon.getKey() + ".png", picture(icon.getValue(), 48, 48, "png"));
            }
            put(zip, "icons.json", icons.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    // The article template's page (index.html of its zip), with the fields the reader fills in.
    private static final String ARTICLE_TEMPLATE = "<html><head><meta charset=\"utf-8\"></head><body style=\"font-size:{{zoom}}\">"
            + "<article><header><h1>{{headline}}</h1></header><section>{{text}}</section></article></body></html>";

    byte[] cover(JSONObject issue) throws Exception {
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(pdf(issue)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            BufferedImage image = new PDFRenderer(document).renderImage(0, 0.5f);
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
    }

    byte[] issueZip(int companyId, JSONObject group, JSONObject issue) throws Exception {
        String key = companyId + "/" + group.getInt("groupId") + "/" + issue.getInt("id") + (issue.optBoolean("preview") ? "p" : "");
        byte[] cached = issueFiles.get(key);
        if (cached != null) {
            return cached;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JSONArray pagesMap = new JSONArray();
            if (!issue.optBoolean("pageByPage")) {
                put(zip, issue.getInt("id") + ".pdf", pdf(issue));
            }
            put(zip, "cover.jpg", cover(issue));
            put(zip, "media.json", media(issue).toString().getBytes(StandardCharsets.UTF_8));
            for (int page = 0; page < issue.getInt("pages"); page++) {
                put(zip, "wordindex/" + (page + 1) + ".json", wordIndex(issue, page).toString().getBytes(StandardCharsets.UTF_8));
                pagesMap.put(new JSONObject().put("page", page + 1).put("width", (int) PAGE_WIDTH).put("height", (int) PAGE_HEIGHT));
            }
            if (issue.has("mediaPages")) {
                // The files the media name: the HTML5 page unpacked (quiz.zip as quiz_zip/), two
                // pictures, and the video (an MP4 header box: an empty film).
                put(zip, "quiz_zip/index.html", ("<html><body><h1>Quiz zu " + issue.getString("name") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                put(zip, "bild1.jpg", picture(java.awt.Color.BLUE, 200, 120, "jpg"));
                put(zip, "bild2.jpg", picture(java.awt.Color.ORANGE, 200, 120, "jpg"));
                put(zip, "film.mp4", new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            }
            if (issue.has("puzzlePage")) {
                put(zip, "interactiveObjects/" + issue.getInt("puzzlePage") + ".json", puzzleObjects().toString().getBytes(StandardCharsets.UTF_8));
            }
            // A page-by-page issue's zip holds the map of its pages; each page comes on its own.
            if (issue.optBoolean("pageByPage")) {
                put(zip, "PagesMap.json", new JSONObject().put("pages", pagesMap).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        issueFiles.put(key, bytes.toByteArray());
        return bytes.toByteArray();
    }

    private static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, name, data);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void json(HttpExchange exchange, Object body) throws Exception {
        Object array = body instanceof JSONArray ? body : new JSONArray().put(body);
        send(exchange, 200, "application/json; charset=utf-8", array.toString().getBytes(StandardCharsets.UTF_8));
    }

    // A file, or for "Range: bytes=N-" (a broken download resumed) its rest from byte N, as 206.
    private static void sendRange(HttpExchange exchange, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-")) {
            send(exchange, 200, "application/zip", file);
            return;
        }
        int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        if (from >= file.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        send(exchange, 206, "application/zip", java.util.Arrays.copyOfRange(file, from, file.length));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
