// Stand-in for Airship's push manager (see UAirship): keeps the user-notifications switch.
package com.urbanairship.push;

public final class PushManager {
    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
