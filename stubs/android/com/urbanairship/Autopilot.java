// Stand-in for Airship's Autopilot, which no registry here serves: takes off the stand-in airship
// through the autopilot class that the manifest names, with the options that class builds.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class Autopilot {
    private static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    public static void automaticTakeOff(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(AUTOPILOT_MANIFEST_KEY);
            if (name == null) {
                return;
            }
            Autopilot autopilot = (Autopilot) Class.forName(name).getDeclaredConstructor().newInstance();
            UAirship.shared().takeOff(autopilot.createAirshipConfigOptions(application));
            autopilot.onAirshipReady(UAirship.shared());
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            Log.e("Autopilot", "take-off failed", e);
        }
    }

    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return null;
    }

    public void onAirshipReady(UAirship airship) {
    }
}
