/*
 * Builds a device identifier once, at construction, by joining the secure Android ID, a hash
 * supplied by the session state, and three build properties, separated by hyphens.
 */
package com.obnomex.util;

import com.obnomex.p4p.App;
import com.obnomex.p4p.SessionState;

public final class DeviceId {

    protected String deviceId;

    public final String getDeviceId() {

        return deviceId;
    }

    public DeviceId(App context) {

        // The part order is fixed as Android ID, hash, manufacturer, model and device, so
        // reordering changes every identifier produced.
        deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) + "-"
                + SessionState.getInstance().getAndroidIdHash() + "-"
                + android.os.Build.MANUFACTURER + "-"
                + android.os.Build.MODEL + "-"
                + android.os.Build.DEVICE;
    }
}
