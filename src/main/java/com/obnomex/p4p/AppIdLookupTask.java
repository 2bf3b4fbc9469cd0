/*
 * Looks up account data for a given app id and reports it to a callback. The worker step calls
 * SubscriptionApi.fetchAppInfo with the catalog's app-id URL. When the request succeeds and the
 * reply is marked ok, it stores the returned app id as the session user name and applies the
 * returned payments to the app's state, purchase cache and issue store. The callback then receives
 * that AppInfo, whether ok or not, or null when the request failed.
 */
package com.obnomex.p4p;

public final class AppIdLookupTask extends BaseAsyncTask {
    private AppIdCallback callback;
    private String appIdString;

    public interface AppIdCallback {
        void onAppIdResult(SubscriptionApi.AppInfo info);
    }

    protected final Object doInBackground(Object[] params) {
        Void[] unused = (Void[]) params;
        String url = App.getInstance().getState().getCatalog().getAppIdUrl();
        String appId = this.appIdString;
        SessionState.getInstance().getAndroidIdHash();
        SubscriptionApi.Result response = SubscriptionApi.fetchAppInfo(url, appId);
        SubscriptionApi.AppInfo info;
        if (!response.success) {
            info = null;
        } else {
            if (((SubscriptionApi.AppInfo) response.value).ok) {
                SessionState.getInstance().setUserName(((SubscriptionApi.AppInfo) response.value).appId);
                App.getInstance().applyPurchases(((SubscriptionApi.AppInfo) response.value).payments, App.getInstance().getState(), App.getInstance().getPurchaseCache(), App.getInstance().getIssueStore(), false, true);
            }
            info = (SubscriptionApi.AppInfo) response.value;
        }
        return info;
    }

    protected final void onPostExecute(Object result) {
        SubscriptionApi.AppInfo info = (SubscriptionApi.AppInfo) result;
        this.callback.onAppIdResult(info);
    }

    public AppIdLookupTask(String appIdString, AppIdCallback callback) {
        this.callback = callback;
        this.appIdString = appIdString;
    }
}
