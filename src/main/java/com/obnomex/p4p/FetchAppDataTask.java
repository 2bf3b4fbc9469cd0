/*
 * Checks an app id against the catalog's app-data URL and, when the server accepts it, re-syncs
 * the account, then tells the callback whether the account came out new. The worker step sends a
 * GET with the Android-ID hash and the URL-encoded app id. It reads the first object of a JSON
 * array reply and treats a status of "ok", in any letter case, as acceptance. Any exception counts
 * as failure.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FetchAppDataTask extends BaseAsyncTask {
    private FetchCallback callback;
    private String appId;

    public interface FetchCallback {
        void onResult(boolean success);
    }

    protected final Object doInBackground(Object[] params) {
        Void[] unused = (Void[]) params;
        String url = App.getInstance().getState().getCatalog().getAppDataUrl();
        String appId = this.appId;
        String udid = SessionState.getInstance().getAndroidIdHash();
        SimpleDateFormat dateFormat = SubscriptionApi.dateFormat;
        SubscriptionApi.Result response = new SubscriptionApi.Result<>();
        try {
            response.value = new SubscriptionApi.AppInfo();
            // Only appId is encoded, and a null appId is written as the text "null"; e.g. appId "a
            // b" gives "...&appid=a+b".
            HttpHelper.Result<String> httpResult = HttpHelper.fetchResponse(url + "?udid=" + udid + "&appid=" + (appId != null ? URLEncoder.encode(appId, "utf-8") : appId));
            if (httpResult.isSuccessful()) {
                JSONObject jsonObject = new JSONArray(httpResult.getBody()).getJSONObject(0);
                ((SubscriptionApi.AppInfo) response.value).ok = jsonObject.getString("status").equalsIgnoreCase("ok");
                if (!((SubscriptionApi.AppInfo) response.value).ok) {
                    jsonObject.optString("error", "error");
                }
                response.success = true;
            } else {
                response.success = false;
            }
        } catch (Throwable e) {
            response.success = false;
        }
        SubscriptionApi.AccountStatus status = null;
        if (response.success && ((SubscriptionApi.AppInfo) response.value).ok) {
            // On acceptance the session user name is cleared first, then syncAccount(false) runs
            // and its status becomes the result; every other outcome returns null.
            SessionState.getInstance().setUserName(null);
            status = App.getInstance().syncAccount(false);
        }
        return status;
    }

    protected final void onPostExecute(Object result) {
        SubscriptionApi.AccountStatus status = (SubscriptionApi.AccountStatus) result;
        boolean success = false;
        FetchCallback fetchCallback;
        if (status == null) {
            fetchCallback = this.callback;
        } else {
            // A status that is not new reports false to the callback before passing its app id to
            // App.requireAppId; a null status also reports false, a new one true.
            if (!status.isNew) {
                this.callback.onResult(false);
                App.getInstance().requireAppId(status.appId);
                return;
            }

            fetchCallback = this.callback;
            success = true;
        }

        fetchCallback.onResult(success);
    }

    public FetchAppDataTask(String appId, FetchCallback callback) {
        this.callback = callback;
        this.appId = appId;
    }
}
