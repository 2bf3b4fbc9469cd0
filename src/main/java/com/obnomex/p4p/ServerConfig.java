package com.obnomex.p4p;

import config.AppSettings;

/**
 * The publisher server this build talks to, from the app's settings: its base URL, the account
 * for its message service, and the base of the tracking configuration.
 */
public final class ServerConfig {

    public static ServerConfig current;

    public final String baseUrl;
    public final String httpUser;
    public final String httpPassword;
    public final String productionBaseUrl;
    public final String developmentBaseUrl;

    private ServerConfig(AppSettings settings) {
        baseUrl = settings.serverUrl;
        // The message service account is left empty.
        httpUser = "";
        httpPassword = "";
        // Both tracking bases are the same: the server URL with "/track/" appended.
        productionBaseUrl = baseUrl + "/track/";
        developmentBaseUrl = productionBaseUrl;
    }

    /**
     * Loads the settings only if none are loaded, but always replaces current. getInstance calls
     * this lazily, and both lock the class.
     */
    public static synchronized void init() {
        if (AppSettings.INSTANCE == null) {
            AppSettings.load();
        }
        current = new ServerConfig(AppSettings.INSTANCE);
    }

    public static synchronized ServerConfig getInstance() {
        if (current == null) {
            init();
        }
        return current;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
