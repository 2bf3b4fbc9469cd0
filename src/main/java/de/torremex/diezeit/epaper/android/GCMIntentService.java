/*
 * Receives push messages and suppresses them while any ZeitActivity is recorded as resumed.
 * Activities report their own state through the two static setters, and the weak map lets
 * collected activities drop out. Notifications open the app's main activity and take their title
 * and fallback text from app string resources.
 */
package de.torremex.diezeit.epaper.android;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.WeakHashMap;

public class GCMIntentService extends PushService {

    /**
     * Static and shared by every instance. Keys are held weakly; the value is true once an
     * activity resumes and false once it pauses.
     */
    private static WeakHashMap<ZeitActivity, Boolean> foregroundActivities = new WeakHashMap<ZeitActivity, Boolean>();


    @Override
    public final boolean isSuppressed() {
        // True when at least one tracked activity's last recorded state is resumed.
        return foregroundActivities.size() > 0 && foregroundActivities.containsValue(true);
    }

    @Override
    public final void onMessageHandled() {
    }

    @Override
    public final Class<?> getTargetClass() {
        return App.getInstance().getMainActivityClass();
    }

    @Override
    public final void prepareNotification() {
    }

    @Override
    public final String getAppTitle(App app) {
        return app.getString(R.string.app_name_natification);
    }

    @Override
    protected final String getFallbackMessage() {
        return getString(R.string.push_default_msg_new_issue_available);
    }

    // Foreground handling

    public static void setActivityPaused(ZeitActivity zeitActivity) {
        GCMIntentService.foregroundActivities.put(zeitActivity, false);
    }

    public static void setActivityResumed(ZeitActivity zeitActivity) {
        GCMIntentService.foregroundActivities.put(zeitActivity, true);
    }

}
