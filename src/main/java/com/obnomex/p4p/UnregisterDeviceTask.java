package com.obnomex.p4p;

import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Takes this device, or every device, off the app id it is registered under. On success the
 * stored app id is cleared, so the settings screen then shows none.
 */
public final class UnregisterDeviceTask extends BaseAsyncTask<Void, Void, Boolean> {
    private final UnregisterListener listener;
    private final boolean allDevices;

    public interface UnregisterListener {
        void onDeviceUnregistered(boolean success);
        void onAllDevicesUnregistered(boolean success);
    }

    public UnregisterDeviceTask(boolean allDevices, UnregisterListener listener) {
        this.allDevices = allDevices;
        this.listener = listener;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            String appId = SessionState.getInstance().getUserName();
            // A null app id is sent as an empty one. all=1 takes every device off the id, and 0
            // only this one.
            String url = App.getInstance().getState().getCatalog().getUnregisterDeviceUrl()
                    + "?appid=" + URLEncoder.encode(appId == null ? "" : appId, "utf-8")
                    + "&udid=" + SessionState.getInstance().getAndroidIdHash()
                    + "&all=" + (allDevices ? "1" : "0");
            HttpHelper.Result<String> response = HttpHelper.fetchText(url);
            // Success needs a JSON array whose first object has status "ok" in any case. Anything
            // else, including an unreadable body, is a failure.
            if (!response.isSuccessful()
                    || !new JSONArray(response.getBody()).getJSONObject(0).getString("status").equalsIgnoreCase("ok")) {
                return false;
            }
            // The stored user name is cleared only after the server said ok.
            SessionState.getInstance().setUserName(null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        // Exactly one listener method is called, chosen by allDevices. The listener must not be
        // null.
        if (allDevices) {
            listener.onAllDevicesUnregistered(success);
        } else {
            listener.onDeviceUnregistered(success);
        }
    }
}
