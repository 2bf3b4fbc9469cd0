package settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The reader test app's settings, read from config/build-settings.properties: the publisher
 * server's address (overridden by the system property publisher.url), the app's id, name and
 * version, its account and the key material of its stores. The issue files' URL is built from the
 * address.
 */
public final class BuildSettings {

    public static BuildSettings INSTANCE;

    public String appId;
    public String appVersion;
    public String serverUrl;
    public String clientId;
    public String apiKey;
    public String contentUrl;
    public String udid;
    public String userName;
    public String password;

    /**
     * Synchronized so loads do not interleave; INSTANCE stays null until the first load completes.
     */
    public static synchronized void load() {
        Properties properties = new Properties();
        try (InputStream in = BuildSettings.class.getResourceAsStream("/config/build-settings.properties")) {
            // A missing resource gives a null stream, on which load throws NullPointerException;
            // both failures end as IllegalStateException.
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("config/build-settings.properties can't be read", e);
        }
        BuildSettings settings = new BuildSettings();
        settings.serverUrl = System.getProperty("publisher.url", properties.getProperty("serverUrl"));
        // No separator is added, so one of the two parts must supply the slash. A missing key
        // shows up as the text "null".
        settings.contentUrl = settings.serverUrl + properties.getProperty("contentPath");
        settings.appId = properties.getProperty("appId");
        settings.appVersion = properties.getProperty("appVersion");
        settings.clientId = properties.getProperty("clientId");
        settings.apiKey = properties.getProperty("apiKey");
        // The account fields default to empty strings; the others are null when absent.
        settings.udid = properties.getProperty("udid", "");
        settings.userName = properties.getProperty("userName", "");
        settings.password = properties.getProperty("password", "");
        // Assigned last, after every field is filled.
        INSTANCE = settings;
    }
}
