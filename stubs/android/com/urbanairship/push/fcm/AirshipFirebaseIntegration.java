// Stand-in for Airship's Firebase integration, which no registry here serves: no Airship service
// stands behind it, so messages and tokens handed to it go nowhere.
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public final class AirshipFirebaseIntegration {

    public static void processMessageSync(Context context, RemoteMessage message) {
    }

    public static void processNewToken(Context context, String token) {
    }
}
