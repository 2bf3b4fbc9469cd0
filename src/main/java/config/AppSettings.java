package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This build's settings, read from config/app-settings.properties: the publisher server's address
 * (overridden by the system property publisher.url), the app's id, name and version, the date
 * pattern and URL of the issue teasers (appKey, appSecret), the buy screen's promotion page
 * (appToken) and the key material of its encrypted stores. The server's URLs are built from its
 * address.
 */
public final class AppSettings {

    /**
     * Null until load runs. Each load replaces it with a new object.
     */
    public static AppSettings INSTANCE;

    public String serverUrl;
    public String configUrl;
    public String apiUrl;
    public String fileUrlPattern;
    public String productId;
    public String appId;
    public String appName;
    public String appVersion;
    public int timeout;
    public String udid;
    public boolean loggedIn;
    public String appKey;
    public String appSecret;
    public String appToken;
    public String storeKey;
    public String billingId;

    public static synchronized void load() {
        Properties properties = new Properties();
        // A missing resource gives a null stream, and loading it throws the NullPointerException
        // caught below.
        try (InputStream in = AppSettings.class.getResourceAsStream("/config/app-settings.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("config/app-settings.properties can't be read", e);
        }
        AppSettings settings = new AppSettings();
        // The system property wins over the file's serverUrl.
        settings.serverUrl = System.getProperty("publisher.url", properties.getProperty("serverUrl"));
        // Paths are appended as they are, so any separating slash must be in the file. A missing
        // key appends "null".
        settings.configUrl = settings.serverUrl + properties.getProperty("configPath");
        settings.apiUrl = settings.serverUrl + properties.getProperty("apiPath");
        settings.fileUrlPattern = settings.serverUrl + properties.getProperty("filePath");
        settings.productId = settings.serverUrl + properties.getProperty("printAboPath");
        settings.appId = properties.getProperty("appId");
        settings.appName = properties.getProperty("appName");
        settings.appVersion = properties.getProperty("appVersion");
        // Required: a missing or non-numeric timeout throws NumberFormatException out of load.
        settings.timeout = Integer.parseInt(properties.getProperty("timeout"));
        settings.udid = properties.getProperty("udid", "");
        settings.loggedIn = Boolean.parseBoolean(properties.getProperty("loggedIn", "false"));
        settings.appKey = properties.getProperty("appKey");
        settings.appSecret = settings.serverUrl + properties.getProperty("appSecret");
        settings.appToken = settings.serverUrl + properties.getProperty("appToken");
        settings.storeKey = properties.getProperty("storeKey");
        settings.billingId = properties.getProperty("billingId", "");
        // Published only after every field is set, and before ServerConfig.init runs.
        INSTANCE = settings;
        com.obnomex.p4p.ServerConfig.init();
    }
}
