/*
 * Calls the catalog's validate URL with no added parameters and reports to the callback whether
 * the server answered ok. The body must be a JSON array whose first object has a status field. The
 * result is TRUE only for a successful request whose status is "ok" in any letter case. It is
 * FALSE for an HTTP failure, a parse error or any other status.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpHelper;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ValidateStatusTask extends BaseAsyncTask {
    private ValidateCallback callback;

    public interface ValidateCallback {
        void onValidateResult(Boolean valid);
    }

    protected final Object doInBackground(Object[] params) {
        Void[] unused = (Void[]) params;
        String url = App.getInstance().getState().getCatalog().getValidateUrl();
        SessionState.getInstance().getAndroidIdHash();
        SimpleDateFormat dateFormat = SubscriptionApi.dateFormat;
        SubscriptionApi.Result response = new SubscriptionApi.Result<>();
        try {
            response.value = new SubscriptionApi.AppInfo();
            HttpHelper.Result<String> httpResult = HttpHelper.fetchResponse(url);
            if (httpResult.isSuccessful()) {
                // E.g. [{"status":"OK"}] gives TRUE, while a bare object {"status":"ok"} throws
                // here and gives FALSE.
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
        return response.success && ((SubscriptionApi.AppInfo) response.value).ok ? Boolean.TRUE : Boolean.FALSE;
    }

    protected final void onPostExecute(Object result) {
        this.callback.onValidateResult((Boolean) result);
    }

    public ValidateStatusTask(String appId, ValidateCallback callback) {
        this.callback = callback;
    }
}
