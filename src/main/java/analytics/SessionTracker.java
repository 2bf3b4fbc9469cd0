/*
 * Tracks a session across activity starts and stops. Lifecycle callbacks send componentStart and
 * componentStop through the dispatcher, and handleMessage keeps a count of started components. The
 * first start opens a session. When the count falls to zero, an end task runs 10 seconds later and
 * closes the session only if nothing has restarted. Opening and closing both log an event and
 * refresh the remote config, and closing also forces an upload.
 */
package analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

final class SessionTracker implements Application.ActivityLifecycleCallbacks, MessageBus.MessageHandler {
    protected EventTracker tracker;

    protected int activeComponents = 0;
    protected boolean sessionActive = false;
    /**
     * Number of end tasks scheduled but not yet run; only the run that brings it back to zero may
     * end the session.
     */
    protected int pendingEndTasks = 0;

    SessionTracker(EventTracker tracker) {
        super();
        this.tracker = tracker;
        tracker.config.application.registerActivityLifecycleCallbacks(this);
        tracker.dispatcher.handlers.add(this);
    }

    @Override
    public final boolean handleMessage(String key, String message) {
        if (key.equals("componentStart")) {
            synchronized (this) {
                // sessionActive stays true during the end delay, so a restart within 10 seconds
                // continues the current session instead of opening a new one.
                if (activeComponents == 0 && !sessionActive) {
                    startSession();
                }

                ++activeComponents;

                tracker.logDebug("SessionTracker.componentStart(" + message + ") -> ActiveComponentsCount=" + activeComponents);
            }
            return true;
        }

        if (key.equals("componentStop")) {
            onComponentStop(message);
            return true;
        }

        return false;
    }

    /**
     * Checks the count again when it runs, so a component that started during the delay keeps the
     * session alive. Only the most recently scheduled run may end the session. The runnable
     * synchronizes on the tracker.
     */
    protected Runnable endSessionTask = new Runnable() {
        // Example: a stop at 0 s, a start at 3 s and a stop at 5 s schedule two runs. The run at
        // 10 s leaves one pending and does nothing; the run at 15 s ends the session. It locks
        // SessionTracker.this, the same monitor that guards the counters.
        public final void run() {
            synchronized (SessionTracker.this) {
                if (--pendingEndTasks == 0 && activeComponents == 0 && sessionActive) {
                    endSession();
                }
            }
        }
    };

    protected final synchronized void endSession() {
        sessionActive = false;
        tracker.trackEvent("session_end");
        tracker.remoteConfig.refresh();
        tracker.scheduleSendEvents(true);
    }

    protected final synchronized void startSession() {
        sessionActive = true;
        tracker.trackEvent("session_start");
        tracker.remoteConfig.refresh();
    }

    public final void onActivityCreated(final Activity activity, Bundle savedInstanceState) { }
    public final void onActivityDestroyed(final Activity activity) { }
    public final void onActivityPaused(final Activity activity) { }
    public final void onActivityResumed(final Activity activity) { }
    public final void onActivitySaveInstanceState(final Activity activity, Bundle outState) { }
    /**
     * Starts and stops are sent through the dispatcher rather than handled directly, so the
     * counting always goes through handleMessage.
     */
    public final void onActivityStarted(final Activity activity) {
        tracker.dispatcher.send("componentStart", activity.getClass().getName());
    }
    public final void onActivityStopped(final Activity activity) {
        tracker.dispatcher.send("componentStop", activity.getClass().getName());
    }
    public final synchronized void onComponentStop(String componentName) {
        --activeComponents;
        if (activeComponents == 0) {
            // end the session 10 seconds after the last component stopped, unless one starts again
            ++pendingEndTasks;
            tracker.scheduler.schedule(endSessionTask, 10, TimeUnit.SECONDS);
        }
        tracker.logDebug("SessionTracker.componentStop(" + componentName + ") -> ActiveComponentsCount=" + activeComponents);
    }
}
