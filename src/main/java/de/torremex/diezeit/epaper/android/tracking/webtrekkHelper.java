/*
 * Sends click-tracking data as an HTTP GET to an endpoint URL read from Firebase Remote Config,
 * acting as the tag-provider task that receives a map of tracking parameters. The parameters are
 * encoded into a query string and the request is made. A response cookie whose name contains
 * "wteid_" is stored as the ever ID through AnalyticsTracker.setEverId. Any exception while
 * building or sending is logged, and the connection is closed in every case.
 */
package de.torremex.diezeit.epaper.android.tracking;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tagging.TrackingTask;
import tagging.TagProvider;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class webtrekkHelper implements TagProvider, TrackingTask {
    static CookieManager msCookieManager = new CookieManager();
    static final String COOKIES_HEADER = "Set-Cookie";



    @Override
    public void execute(Map<String, Object> params) {
        // Getting the url of the webtrekk api from firebase,
        // if an url was set it will be requested

        String webtrekk_url = FirebaseRemoteConfig.getInstance().getString("webtrekkClicktrackingUrl");
        // An empty config value switches this tracking off, and nothing is sent.
        if(webtrekk_url.length()<=0){
            Log.i("NoRemoteConfig", "Got empty value from RemoteConfig");
            return;
        }
        else{
            HttpURLConnection connection = null;

            try {

                Map<String, String> cookies = new HashMap<>();

                // Building the query string for the webtrekk api
                // - ctp_p_<n> values are collected (1 - 10) into the comma separated p parameter
                // - all other params are appended as key=value pairs

                StringBuilder data2webtrekk = new StringBuilder();

                // Creates ten empty slots for the values ctp_p_1 to ctp_p_10, so the p parameter
                // always has ten positions even when only some are set.
                ArrayList<String> dataTagArrayList = new ArrayList<>();
                for(int i=0;i<10;i++){
                    dataTagArrayList.add("");
                }

                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String entryKey = entry.getKey();
                    Object entryValue = entry.getValue();

                    // Entries with a null key or null value are skipped.
                    if (entryKey == null || entryValue == null ||  entryKey == "" || entryValue == "") continue;

                    if (entryKey.startsWith("ctp_p_")){

                        // A Double is cut to its integer part, so 3.0 becomes "3" and 2.7 becomes
                        // "2"; any other value uses toString.
                        String stringValue = entryValue instanceof Double ? ((Integer)(((Double) entryValue).intValue())).toString() : entryValue.toString();
                        // ctp_p_N fills slot N-1. A suffix outside 1 to 10, or one that is not a
                        // number, throws; the catch below logs it and no request is made.
                        dataTagArrayList.set(Integer.parseInt(entryKey.replace("ctp_p_", ""))-1,URLEncoder.encode(stringValue,"UTF-8") );
                        continue;
                    }
                    data2webtrekk.append(URLEncoder.encode(entryKey, "UTF-8")+"="+
                                        URLEncoder.encode(entryValue.toString(), "UTF-8")+"&");
                }

                String datatags = "";
                for(String tag:dataTagArrayList ){
                    datatags += tag + ",";
                }

                // Strips only the one trailing comma, so "a,,,,,,,,,," becomes
                // "a,,,,,,,,,".
                datatags = datatags.replaceAll(",$", "");
                // The p parameter always comes last. For a map holding a→b and ctp_p_2→5.0, the
                // query becomes "a=b&p=,5,,,,,,,,".
                data2webtrekk.append("p="+datatags+"&");

                // Removes one leading or trailing ampersand, such as the one that always follows
                // the p value.
                String query = data2webtrekk.toString().replaceAll("^&|&$", "");

                URL data = new URL(webtrekk_url + "?" + query);
                Log.i("DATAURL", data.toString());

                connection = (HttpURLConnection) data.openConnection();

                // Asking for the header fields sends the request, so the cookies are read from
                // this response.
                List<String> cookiesHeader = connection.getHeaderFields().get(COOKIES_HEADER);

                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {

                        // the wteid_ cookie carries the ever id
                        if (HttpCookie.parse(cookie).get(0).getName().contains("wteid_"))
                        {
                            String everId = HttpCookie.parse(cookie).get(0).getValue();
                            Log.i("Webtrekk EverId", everId);
                            AnalyticsTracker.setEverId(everId);
                        }
                    }
                }
                connection.setRequestMethod("GET");
                connection.connect();

                InputStream inputStream = connection.getInputStream();
            } catch (Exception ex) {
                Log.e("CustomTagProviderError", ex.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Returns a fixed string whatever the parameters are.
     */
    @Override
    public String getValue(Map<String, Object> params) {
        return "getValue";
    }

}
