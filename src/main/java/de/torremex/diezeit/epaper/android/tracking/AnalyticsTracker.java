/*
 * Sends Firebase Analytics events ("Pagecall" and "Klick") and builds page-path strings from issue
 * titles, publication names and page numbers. initialize must run first, because it stores the
 * Context and the FirebaseAnalytics instance; until then both log methods return without sending.
 * The customer and ever IDs are kept in memory and copied into a shared preferences file. The
 * getters load them from that file on first use, the setters write to both places, and logClick
 * attaches them to each click event.
 */
package de.torremex.diezeit.epaper.android.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.access.Issue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import pdf.media.PageMedia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public final class AnalyticsTracker {
    private static final SimpleDateFormat sdf = new SimpleDateFormat ("/yyyy/MM");

    private static Context context;

    @SuppressWarnings("WeakerAccess")
    public static String readerUrlFormat = "verlag.premium.paper..%1$s.zede|epaper.newspaper.example/abo/paper/";
    @SuppressWarnings("WeakerAccess")
    public static String textReaderUrlFormat = "epaper.newspaper.example/abo/paper/";
    @SuppressWarnings("WeakerAccess")
    public static String baseUrl = "epaper.newspaper.example/abo/paper/";
    @SuppressWarnings("WeakerAccess")
    public static String appIdentifier = "mobile.epaper_app.android";

    /**
     * Both IDs use the empty string to mean "not loaded yet": the getters treat an empty value as
     * a cache miss and read the preferences file again.
     */
    private static AtomicReference<String> everId = new AtomicReference<>("");
    private static AtomicReference<String> customerId = new AtomicReference<>("");

    private static FirebaseAnalytics firebaseAnalytics  = null;

    /**
     * Saves the flag with a synchronous commit and turns Firebase collection on or off.
     * firebaseAnalytics is used without a null check, so initialize must have run first.
     */
    public static void setTrackingEnabled(boolean enabled) {
        App.getPreferences().edit().putBoolean("traEnabledPrefKey", enabled).commit();
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Puts publication into the %1$s slot of readerUrlFormat, then appends the issue title when an
     * issue is given.
     */
    public static String buildReaderUrl(Issue issue, String publication) {
        String result = String.format(readerUrlFormat, publication);
        if(issue != null) result += issue.getTitle();
        return result;
    }

    public static String getBaseUrl(Issue issue){
        String result = AnalyticsTracker.baseUrl;
        if(issue != null) result += issue.getTitle();
        return result;
    }

    /**
     * The IDs come from the arguments, not from the cached fields, and a null or empty ID is left
     * out. The fixed cg* values, device name, OS release, screen size and timestamp are always
     * sent.
     */
    public static void logPageCall(@Nullable String contentId, @Nullable String customerId, @Nullable String everId) {
        if(firebaseAnalytics == null) return;

        Bundle params = new Bundle();
        if(contentId != null) params.putString("contentID", contentId);
        params.putString ("cg1_area", "verlag");
        params.putString ("cg3_ressort", "premium");
        params.putString ("cg4_sourcetype", "zede");
        if(customerId != null && !customerId.isEmpty()) params.putString("customerID", customerId);
        if(everId != null && !everId.isEmpty()) params.putString("everID", everId);
        params.putString ("devicedetection", AnalyticsTracker.appIdentifier);
        params.putString ("device", AppConfig.getDeviceName());
        params.putString ("os", Build.VERSION.RELEASE);

        // Takes the default display's size in pixels and sends it as "WIDTHxHEIGHT", so a 1080 by
        // 1920 screen gives "1080x1920". The timestamp below is milliseconds since the epoch.
        WindowManager wm = (WindowManager)App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        params.putString("screen_size", String.format("%dx%d", width, height));
        params.putString("timestamp", String.valueOf(new Date().getTime()));

        firebaseAnalytics.logEvent("Pagecall", params);
    }


    public static String buildTextReaderUrl(String publication,String issueTitle, PageMedia.ArticleMedia article){
        if("christ&welt".equalsIgnoreCase(publication)) publication = "cuw";//special case

        // textReaderUrlFormat has no format specifier, so String.format returns it unchanged and
        // the "textreader" argument has no effect.
        String result = String.format(textReaderUrlFormat, "textreader");

        // Appends "<issueTitle>/<publication>", then "/uebersicht" for a null article or
        // "/seite<page>" otherwise. For example, title "42", publication "christ&welt" and an
        // article on page 5 give the base path plus "42/cuw/seite5".
        result += issueTitle + "/" + publication;
        if(article == null)
            result += "/uebersicht";
        else{
            result += "/seite" + article.getPage();
        }

        return result;
    }

    /**
     * Returns the cached ID when it is non-empty; otherwise reads "spParamCustomerID" from the
     * preferences file and caches it. Without a context it returns the empty cache as it is. An
     * empty stored value keeps the cache empty, so the next call reads the file again.
     */
    public static String getCustomerId() {
        String current = customerId.get();
        if (!current.isEmpty()) return current;

        if(context == null) return current;
        String id = context.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).getString("spParamCustomerID", "");
        customerId.set(id);
        return id;
    }

    /**
     * Loads the ID on first use like getCustomerId, but from the "spParamEverID" key.
     */
    public static String getEverId() {
        String current = everId.get();
        if (!current.isEmpty()) return current;

        if(context == null) return current;
        String id = context.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).getString("spParamEverID", "");
        everId.set(id);
        return id;
    }

    public static String buildReaderPageUrl(int page, String publication, String issueTitle) {
        if ("christ&welt".equalsIgnoreCase(publication))
            publication = "cuw";//special case

        // "reader" fills the %1$s slot, and "<issueTitle>/<publication>/seite<page>" follows. Page
        // 3 of issue "42" for "christ&welt" ends in "42/cuw/seite3".
        String result = String.format(readerUrlFormat, "reader");

        result += issueTitle + "/" + publication+ "/seite"+ page;

        return result;
    }
    public static String buildPageUrl(String publication,int page, String issueTitle) {
        if ("christ&welt".equalsIgnoreCase(publication))
            publication = "cuw";//special case


        // Builds the same path as buildReaderPageUrl, but starts from baseUrl with no format step.
        String result = AnalyticsTracker.baseUrl;

        result += issueTitle + "/" + publication+ "/seite"+ page;

        return result;
    }

    /**
     * A null argument leaves the tracker uninitialized. The two getter calls fill the ID caches
     * from the preferences file.
     */
    public static void initialize(Context ctx, FirebaseAnalytics instance){
        if(ctx == null || instance == null) return;

        context = ctx;
        firebaseAnalytics = instance;

        getCustomerId();
        getEverId();
    }

    /**
     * The value in memory is updated even without a context. It is saved only after initialize has
     * stored a context, using a synchronous commit.
     */
    public static void setCustomerId(String id) {
        customerId.set(id);

        if(context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("spParamCustomerID", id);
        editor.commit();
    }

    /**
     * Stores the ID in memory and in the preferences file. context is used without a check, so
     * initialize must have run. webtrekkHelper calls this with the ever ID it takes from a
     * response cookie.
     */
    public static void setEverId(String id) {
        String prevEverId = getEverId();
        prevEverId = id;
        everId.set(prevEverId);
        SharedPreferences prefs = context.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("spParamEverID", id);
        editor.commit();
    }

    /**
     * Null parameters are left out. ck4_breakpoint is always "mobile" and ck5_location is always
     * set. The ever and customer IDs come from the getters and are added only when non-empty.
     */
    @SuppressLint("InvalidAnalyticsName")
    public static void logClick(@Nullable String elementValue, @NonNull String locationValue, @Nullable String produktIdValue, @Nullable String articleTitleValue, @Nullable String pageTitleValue, @Nullable String bufferLabelValue) {
        if(firebaseAnalytics == null) return;

        Bundle params = new Bundle();
        if (elementValue != null) {
            params.putString("element", elementValue);
        }

        params.putString("ck4_breakpoint", "mobile");
        params.putString("ck5_location", locationValue);

        if (produktIdValue != null) {
            params.putString("ck6_row", produktIdValue);
        }

        if (articleTitleValue != null) {
            params.putString("ck7_line", articleTitleValue);
        }

        if (pageTitleValue != null) {
            params.putString("ck8_subline", pageTitleValue);
        }

        if (bufferLabelValue != null) {
            params.putString("ck9_identifier", bufferLabelValue);
        }

        final String everIDValue = getEverId();
        if (everIDValue != null && !everIDValue.isEmpty()) {
            params.putString("everID", everIDValue);
        }

        final String customerIDValue = getCustomerId();
        if (customerIDValue != null && !customerIDValue.isEmpty()) {
            params.putString("customerID", customerIDValue);
        }

        firebaseAnalytics.logEvent("Klick", params);
    }
}
