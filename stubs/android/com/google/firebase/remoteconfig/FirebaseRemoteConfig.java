// Stand-in for Firebase Remote Config, which no registry here serves: there is no remote config,
// so every key answers the empty string, as the real one does for a key it does not know.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are dropped, and the null result makes this task report failure.
        return new Task<>(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>(false);
    }

    public String getString(String key) {
        return "";
    }
}
