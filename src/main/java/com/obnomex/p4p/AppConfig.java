/*
 * Holds the app's process-wide settings: static flags, shared date formats and layout ids, plus an
 * instance built from the constructor's strings that carries URLs, version, device id and three
 * stored key strings. The instance turns a caller's string into a 16-byte array by mixing it with
 * one of those stored strings. It also builds and caches a user-agent string from app name,
 * version, OS release, screen class, density, locale, device name and an id hash. Screen size and
 * density are read from the App singleton's resources, so App must be available before the screen
 * or user-agent methods run.
 */
package com.obnomex.p4p;

import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import de.torremex.diezeit.epaper.android.R;

import app.access.IssueProduct;

import java.text.SimpleDateFormat;

public final class AppConfig {
    public static boolean isInitialized;
    public static boolean isOffline;
    public static boolean useIssueBrowser;
    /**
     * Read by CacheManager as AppConfig.instance; its cache getters catch the failure and return
     * null while it is unassigned.
     */
    public static AppConfig instance;
    public static IssueProduct.ProductStrings appSettings;
    public static boolean allowPrintPublications;
    public static boolean isTrial;
    public static boolean debug;
    public static boolean overrideEnabled;
    public static int inappMessagesMode = 1;
    public static int helloMessagesMode = 1;
    private String cachedUserAgent;
    private String udidOverride;
    public final long halfDayMillis;
    public int retryCount;
    public boolean loggedIn;
    public String apiUrl;
    public String downloadUrl;
    public String configUrl;
    public final String versionPrefix;
    public int companyId;
    public String coverUrlPattern;
    public String coverBigUrlPattern;
    public String fileUrlPattern;

    static {
        new SimpleDateFormat("dd-MM-yyyy");
    }

    /**
     * These SimpleDateFormat objects are shared statically, and SimpleDateFormat is not
     * thread-safe, so threads must not use one at the same time.
     */
    public static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static String datePattern = ".*yyyy_MM_dd.*";
    public static int interstitialMode = 1;
    public static int screenFlag;
    public String password;
    public static int dialogLayoutId = R.layout.in_app_message_dialog;
    public static int messageLayoutId = R.layout.in_app_message_dialog;

    // Mixes both strings into a 16-byte key.
    private static byte[] deriveKey(final String keyA, final String keyB) {
        byte[] b1 = keyA.getBytes();
        byte[] b2 = keyB.getBytes();
        int idx1 = b1.length;
        int idx2 = b2.length;
        // keyA is read forward from index length % 7 and keyB backward from its last byte, each
        // wrapping around; a 10-byte keyA starts at index 3. keyA needs at least 7 bytes, since a
        // shorter length makes the start index equal to its length, and keyB must not be empty.
        int idx3 = idx1 % 7;
        int idx4 = idx2 - 1;
        byte[] result = new byte[16];
        // The output cursor starts at slot 5 and wraps after 15, so the 80 steps touch each of the
        // 16 slots exactly five times.
        int idx5 = 5;

        for (int i = 0; i < 80; ++i) {
            // The operation depends on the slot, not the step: slots 0, 3 through 15 XOR a keyA
            // byte, slots 1, 4 through 13 XOR a keyB byte, and slots 2, 5 through 14 add the byte
            // difference, which wraps when narrowed back to a byte.
            switch (idx5 % 3) {
            case 0:
                result[idx5] ^= b1[idx3];
                break;
            case 1:
                result[idx5] ^= b2[idx4];
                break;
            case 2:
                result[idx5] += b1[idx3] - b2[idx4];
                break;
            }
            --idx4;
            if (idx4 < 0) {
                idx4 = idx2 - 1;
            }
            ++idx3;
            if (idx3 >= idx1) {
                idx3 = 0;
            }
            ++idx5;
            if (idx5 >= 16) {
                idx5 = 0;
            }
        }

        return result;
    }

    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String screen = getScreenBucket();
        // The result has the form manufacturer / model ( normal-hdpi ).
        return manufacturer + " / " + model + " ( " + screen + " )";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " / " + model;
    }

    public static String getScreenBucket() {
        int layout = App.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        int densityDpi = App.getInstance().getResources().getDisplayMetrics().densityDpi;
        // Each density band is the platform constant plus 20 dpi: up to 140 is ldpi, up to 180
        // mdpi, up to 260 hdpi, up to 340 xhdpi, and higher is xxhdpi. A normal screen at 170 dpi
        // gives normal-mdpi.
        switch (layout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                if (densityDpi <= DisplayMetrics.DENSITY_LOW + 20) {
                    return "small-ldpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM + 20) {
                    return "small-mdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH + 20) {
                    return "small-hdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH + 20) {
                    return "xlarge-xhdpi";
                } else {
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (densityDpi <= DisplayMetrics.DENSITY_LOW + 20) {
                    return "normal-ldpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM + 20) {
                    return "normal-mdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH + 20) {
                    return "normal-hdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH + 20) {
                    return "xlarge-xhdpi";
                } else {
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (densityDpi <= DisplayMetrics.DENSITY_LOW + 20) {
                    return "large-ldpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM + 20) {
                    return "large-mdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH + 20) {
                    return "large-hdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH + 20) {
                    return "xlarge-xhdpi";
                } else {
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (densityDpi <= DisplayMetrics.DENSITY_LOW + 20) {
                    return "xlarge-ldpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM + 20) {
                    return "xlarge-mdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH + 20) {
                    return "xlarge-hdpi";
                } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH + 20) {
                    return "xlarge-xhdpi";
                } else {
                    return "xlarge-xxhdpi";
                }
            // This covers an undefined size and any size class other than the four handled here.
            default:
                return "unknown screen";
        }
    }

    /**
     * Each of the three variants uses one stored key string as keyA. CacheManager passes the
     * account uid plus its device key, and uses A for am, B for arch and push, and C for p4p and
     * settings.
     */
    public byte[] deriveBytesA(String s) {
        return deriveKey(encryptKeyA, s);
    }

    public byte[] deriveBytesB(String s) {
        return deriveKey(encryptKeyB, s);
    }

    public byte[] deriveBytesC(String s) {
        return deriveKey(encryptKeyC, s);
    }

    /**
     * The next getUserAgent call then rebuilds the string from current values.
     */
    public void clearUserAgent() {
        cachedUserAgent = null;
    }

    public String getAppVersion() {
        try {
            return version;
        }
        catch (Throwable ex) {
            Log.e("getAppVersion", "Error", ex);
        }

        return "0.0.0";
    }

    public String getUdid() {
        // An override that is null or empty falls back to the device id given to the constructor.
        return udidOverride != null && udidOverride.length() != 0 ? udidOverride : deviceId;
    }

    public void setUdidOverride(String udid) {
        udidOverride = udid;
    }

    public String getUserAgent() {
        // The string is built once and reused until clearUserAgent resets it.
        if (cachedUserAgent != null) {
           return cachedUserAgent;
        }

        StringBuilder userAgentComp = new StringBuilder(appName);
        userAgentComp.append(' ');
        userAgentComp.append(version);
        userAgentComp.append(' ');
        App.getInstance().onReady();
        userAgentComp.append("(Android ").append(Build.VERSION.RELEASE)
        .append(';');

        int layout = App.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        String ssize = "";
        DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
        // A size outside the four classes leaves ssize empty, so that segment starts with the
        // dash.
        switch (layout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                ssize = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                ssize = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                ssize = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                ssize = "xlarge";
                break;
        }
        userAgentComp.append(ssize).append('-');
        int dpi = metrics.densityDpi;
        // These bands have no 20 dpi margin, unlike getScreenBucket: 170 dpi is hdpi here but mdpi
        // there.
        String sdpi = dpi <= DisplayMetrics.DENSITY_LOW ? "ldpi" : dpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi" : dpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : "xhdpi";
        userAgentComp.append(sdpi).append(';').append(App.getInstance().getResources().getConfiguration().locale.toString()).append(';')
        .append(getDeviceName()).append(") - ");
        // A missing session or an empty hash yields the literal unknown udid.
        String udid = SessionState.getInstance() != null ? SessionState.getInstance().getAndroidIdHash() : null;

        // The result has the form appName version (Android release;normal-hdpi;de_DE;manufacturer
        // / model) - hash.
        cachedUserAgent = userAgentComp.append(udid != null && udid.length() > 0 ? udid : "unknown udid").toString();
        return cachedUserAgent;
    }

    public AppConfig(String udid, String version, String appName, String keyC, String deviceLabel, String apiUrl,
                     String baseUrl, int timeout, String httpUrl, String httpUrlAlt,
                     String keyA, String keyB, String purchasedPlatforms) {
        this.cachedUserAgent = null;
        this.udidOverride = null;
        // 12 h × 3,600,000 ms = 43,200,000; the next line is 7 days × 86,400,000 ms = 604,800,000.
        this.halfDayMillis = 43200000L;
        this.weekMillis = 604800000L;
        this.loggedIn = false;
        this.version = version;
        // versionPrefix receives the whole version string unchanged.
        this.versionPrefix = version;
        this.appName = appName;
        this.deviceId = udid;
        this.encryptKeyC = keyC;
        this.encryptKeyA = keyA;
        this.encryptKeyB = keyB;
        this.deviceLabel = deviceLabel;
        // The apiUrl parameter is stored in serviceUrl and the baseUrl parameter in dataUrl; the
        // public apiUrl field is not set here.
        this.serviceUrl = apiUrl;
        this.dataUrl = baseUrl;
        // timeout is in seconds and is multiplied as an int before widening, so 30 gives 30000 and
        // values above 2,147,483 overflow.
        this.timeoutMillis = timeout * 1000;
        // This field comes from the ServerConfig singleton, which must already exist. It does not
        // come from the baseUrl parameter, which builds companiesUrl below.
        this.baseUrl = ServerConfig.getInstance().baseUrl;
        this.subscriptionName = purchasedPlatforms != null ? purchasedPlatforms : "Restored-Abo-";
        this.httpUrl = httpUrl != null ? httpUrl.replace("https://", "http://") : "";
        this.httpUrlAlt = httpUrlAlt != null ? httpUrlAlt.replace("https://", "http://") : "";
        this.companiesUrl = baseUrl + "/pdf/companies_v2.json";
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public final String version;
    public final String appName;
    public final String deviceId;
    public final String encryptKeyA;
    public final String encryptKeyB;
    public final String encryptKeyC;
    public final String subscriptionName;
    public final String baseUrl;
    public final String httpUrl;
    public final String httpUrlAlt;
    public final String companiesUrl;
    public final String dataUrl;
    public final String deviceLabel;
    public final String serviceUrl;
    public final SimpleDateFormat dateTimeFormat;
    public final long timeoutMillis;
    public final long weekMillis;
}
