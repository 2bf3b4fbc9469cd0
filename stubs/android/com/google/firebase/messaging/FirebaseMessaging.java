// Stand-in for Firebase Cloud Messaging, which no registry here serves: no push service stands
// behind it, so the device has no token and no message arrives.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(null);
    }
}
