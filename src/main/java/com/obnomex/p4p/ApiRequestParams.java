/*
 * Gathers device, app and session identifiers and attaches them to outgoing API requests, either
 * as query parameters on a Uri or as entries in a parameter map. Both paths compute and URL-encode
 * every value first and only then write, so an exception while reading or encoding leaves the
 * target unchanged. The device descriptor and platform string are built once and cached. The
 * version code is cached once a package lookup succeeds. Session values (udid, app id, SSO id) are
 * read from SessionState on every call.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import analytics.TrackingManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public final class ApiRequestParams implements TrackingManager.TrackingListener {
    /**
     * Caches for getPlatformInfo and getDeviceDescriptor, null until first use; volatile so a
     * value written on one thread is seen on others, and threads racing to build one produce the
     * same string.
     */
    protected volatile String platformInfo;
    protected volatile String deviceInfo;
    /**
     * -1 means not yet read; it stays -1 when the package lookup fails, so the next call tries
     * again.
     */
    protected int versionCode = -1;

    /**
     * Joins the mobile country and network codes as plain decimals with no padding or separator,
     * e.g. mcc 262 and mnc 2 give "2622"; Configuration reports an undefined code as 0, giving
     * "00".
     */
    public String getMccMnc() {
        Configuration configuration = App.getInstance().getResources().getConfiguration();
        return java.lang.Integer.toString(configuration.mcc) + java.lang.Integer.toString(configuration.mnc);
    }

    /**
     * Builds "manufacturer;model;WxH;dpi" once and caches it, with W and H the display's short and
     * long sides in dp.
     */
    public String getDeviceDescriptor() {
        if (this.deviceInfo == null) {

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int[] size = new int[3];

            try {
                WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // getRealMetrics overwrites what getMetrics filled in, so the pixel size covers
                // the whole display including system bars.
                display.getRealMetrics(metrics);
                float density = App.getInstance().getResources().getDisplayMetrics().density;
                // Pixels are divided by the resource density and rounded, e.g. 1080x2400 px at
                // density 2.625 give 411x914, with the smaller side first so rotation does not
                // change it.
                int height = Math.round((float) metrics.heightPixels / density);
                int width = Math.round((float) metrics.widthPixels / density);
                if (width > height) {
                    size[0] = height;
                    size[1] = width;
                } else {
                    size[0] = width;
                    size[1] = height;
                }

                size[2] = metrics.densityDpi;
            } catch (Throwable e) {
            }

            // If any display call threw, the size entries stay 0 and the string ends in "0x0;0";
            // otherwise it looks like "Maker;Model;411x914;420".
            this.deviceInfo = manufacturer + ";" + model + ";" + size[0] + "x" + size[1] + ";" + size[2];
        }

        return this.deviceInfo;
    }

    public String getPlatformInfo() {
        if (this.platformInfo == null) {
            // Produces "android;release;package;version;language;country;" with a trailing
            // semicolon, lowercased as a whole, e.g. "android;13;com.example.app;2.1;de;de;".
            this.platformInfo = String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;", getPlatformName(), Build.VERSION.RELEASE, App.getInstance().getPackageName(), AppConfig.instance.version, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()).toLowerCase();
        }

        return this.platformInfo;
    }

    /**
     * Returns a new Uri built from the given one plus identity parameters; the input Uri is not
     * modified.
     */
    public Uri appendQueryParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();

        try {
            // URLEncoder.encode throws on null, so a null udid ends the try block before anything
            // is appended and the result has only the input's parameters.
            String udid = URLEncoder.encode(getUdid(), "utf-8");
            String appId;
            if (getAppId() == null) {
                appId = null;
            } else {
                appId = URLEncoder.encode(getAppId(), "utf-8");
            }
            String ssoId;
            if (getSsoId() == null) {
                ssoId = null;
            } else {
                ssoId = URLEncoder.encode(getSsoId(), "utf-8");
            }
            String applicationId = URLEncoder.encode(AppConfig.instance.getUdid(), "utf-8");
            String platform = URLEncoder.encode(getPlatformName(), "utf-8");
            String language = URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8");
            String country = URLEncoder.encode(Locale.getDefault().getCountry(), "utf-8");
            String osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            String device = URLEncoder.encode(this.getDeviceDescriptor(), "utf-8");
            String appVersion = URLEncoder.encode(AppConfig.instance.version, "utf-8");
            String carrier = URLEncoder.encode(this.getMccMnc(), "utf-8");
            String oldUdid = SessionState.getInstance().getMacHash();
            if (oldUdid != null) {
                oldUdid = URLEncoder.encode(oldUdid, "utf-8");
            } else {
                oldUdid = null;
            }

            // p4p_api is appended even when the uri already has one; every other key is added only
            // when the incoming uri lacks it, so caller-supplied values win.
            builder.appendQueryParameter("p4p_api", "1");
            if (uri.getQueryParameter("udid") == null) {
                builder.appendQueryParameter("udid", udid);
            }

            if (oldUdid != null && uri.getQueryParameter("old_udid") == null) {
                builder.appendQueryParameter("old_udid", oldUdid);
            }

            // The app id and SSO id are each sent under two spellings, and both keys are skipped
            // when the value is null.
            if (appId != null) {
                if (uri.getQueryParameter("appid") == null) {
                    builder.appendQueryParameter("appid", appId);
                }

                if (uri.getQueryParameter("appId") == null) {
                    builder.appendQueryParameter("appId", appId);
                }
            }

            if (ssoId != null) {
                if (uri.getQueryParameter("p4pssoId") == null) {
                    builder.appendQueryParameter("p4pssoId", ssoId);
                }

                if (uri.getQueryParameter("ssoId") == null) {
                    builder.appendQueryParameter("ssoId", ssoId);
                }
            }

            if (uri.getQueryParameter("application_id") == null) {
                builder.appendQueryParameter("application_id", applicationId);
            }

            if (uri.getQueryParameter("applicationId") == null) {
                builder.appendQueryParameter("applicationId", applicationId);
            }

            // sys and os_type both carry the platform name, os and os_version the release, app and
            // app_version the configured version.
            if (uri.getQueryParameter("sys") == null) {
                builder.appendQueryParameter("sys", platform);
            }

            if (uri.getQueryParameter("os_type") == null) {
                builder.appendQueryParameter("os_type", platform);
            }

            if (uri.getQueryParameter("language") == null) {
                builder.appendQueryParameter("language", language);
            }

            if (uri.getQueryParameter("os") == null) {
                builder.appendQueryParameter("os", osVersion);
            }

            if (uri.getQueryParameter("os_version") == null) {
                builder.appendQueryParameter("os_version", osVersion);
            }

            if (uri.getQueryParameter("device_version") == null) {
                builder.appendQueryParameter("device_version", device);
            }

            if (uri.getQueryParameter("country") == null) {
                builder.appendQueryParameter("country", country);
            }

            if (uri.getQueryParameter("app_version") == null) {
                builder.appendQueryParameter("app_version", appVersion);
            }

            if (uri.getQueryParameter("app") == null) {
                builder.appendQueryParameter("app", appVersion);
            }

            if (uri.getQueryParameter("carrier") == null) {
                builder.appendQueryParameter("carrier", carrier);
            }
        } catch (Throwable e) {
        }

        return builder.build();
    }

    /**
     * Puts the same values as appendQueryParams into the map but overwrites existing entries and
     * adds no old_udid; keys for a null app id or SSO id are skipped, not removed, so earlier
     * entries stay.
     */
    public void fillParams(HashMap params) {
        try {
            String udid = URLEncoder.encode(getUdid(), "utf-8");
            String appId;
            if (getAppId() == null) {
                appId = null;
            } else {
                appId = URLEncoder.encode(getAppId(), "utf-8");
            }
            String ssoId;
            if (getSsoId() == null) {
                ssoId = null;
            } else {
                ssoId = URLEncoder.encode(getSsoId(), "utf-8");
            }
            String applicationId = URLEncoder.encode(AppConfig.instance.getUdid(), "utf-8");
            String platform = URLEncoder.encode(getPlatformName(), "utf-8");
            String language = URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8");
            String country = URLEncoder.encode(Locale.getDefault().getCountry(), "utf-8");
            String osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            String device = URLEncoder.encode(this.getDeviceDescriptor(), "utf-8");
            String appVersion = URLEncoder.encode(AppConfig.instance.version, "utf-8");
            String carrier = URLEncoder.encode(this.getMccMnc(), "utf-8");
            params.put("p4p_api", "1");
            params.put("udid", udid);
            if (appId != null) {
                params.put("appid", appId);
                params.put("appId", appId);
            }

            if (ssoId != null) {
                params.put("p4pssoId", ssoId);
                params.put("ssoId", ssoId);
            }

            params.put("application_id", applicationId);
            params.put("applicationId", applicationId);
            params.put("sys", platform);
            params.put("os_type", platform);
            params.put("language", language);
            params.put("os", osVersion);
            params.put("os_version", osVersion);
            params.put("device_version", device);
            params.put("country", country);
            params.put("app_version", appVersion);
            params.put("app", appVersion);
            params.put("carrier", carrier);
        } catch (Throwable e) {
        }
    }

    ApiRequestParams() {
    }

    public static String getAppId() {
        return SessionState.getInstance().getUserName();
    }

    /**
     * Calls App.onReady() on every invocation before returning the constant "android", including
     * each call from getPlatformInfo and both parameter builders.
     */
    public static String getPlatformName() {
        App.getInstance().onReady();
        return "android";
    }

    public static String getSsoId() {
        return SessionState.getInstance().getSsoId();
    }

    public static String getUdid() {
        return SessionState.getInstance().getAndroidIdHash();
    }

    /**
     * Reads this app's own package info and caches versionCode; on failure it returns -1 and
     * retries on the next call.
     */
    public int getVersionCode() {
        if (this.versionCode >= 0) {
            return this.versionCode;
        } else {

            try {
                PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(),
                        PackageManager.GET_META_DATA);
                this.versionCode = info.versionCode;
            } catch (Throwable e) {

            }

            return this.versionCode;
        }
    }
}
