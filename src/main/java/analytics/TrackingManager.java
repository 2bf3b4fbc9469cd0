/*
 * Holds the process-wide opt-out flag, read once from shared preferences when init creates the
 * single instance. EventTracker checks isTrackingOptedOut before it tracks or uploads anything.
 */
package analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public final class TrackingManager {
    public static interface TrackingListener { }

    private static TrackingManager instance;

    private boolean trackingEnabled = false;
    private HashSet<TrackingListener> listeners = new HashSet<TrackingListener>();

    protected TrackingManager(Application app) {
        super();
        // A missing preference counts as tracking on, which replaces the field's false default.
        SharedPreferences prefs = app.getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE);
        trackingEnabled = prefs.getBoolean("prefTrackingIsOn", true);
    }

    public final void addListener(TrackingListener listener) {
        listeners.add(listener);
    }

    public final boolean isTrackingOptedOut() {
        return !trackingEnabled;
    }

    public static TrackingManager getInstance() { return instance; }

    public static void init(Application application) {
        instance = new TrackingManager(application);
    }
}
