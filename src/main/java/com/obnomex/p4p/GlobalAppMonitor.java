/*
 * Counts running app components through package-scoped broadcasts and tells App when work starts
 * and when the app has gone idle. Components call notifyComponentStart or notifyComponentStop,
 * which broadcast to the single receiver that init creates and registers. onReceive adjusts the
 * count and, on the first start after idle, calls onAfterInit. After any broadcast that leaves the
 * count at zero or below, a thread waits ten seconds and, if still idle, rearms startPending and
 * calls onStateInvalidated.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class GlobalAppMonitor extends BroadcastReceiver {
    public static final int DEFAULT_STATE = 0;

    private static Context appContext;
    private static GlobalAppMonitor instance;

    private boolean startPending = true;
    private int activeCmpCount = 0;


    protected GlobalAppMonitor() {
        super();
        // appContext must already be set here; init assigns it before constructing.
        appContext.registerReceiver(this, new IntentFilter(appContext.getPackageName() + ".GlobalAppMonitor"));
    }

    public static void notifyComponentStart(Context context) {
        Intent i = new Intent(context.getPackageName() + ".GlobalAppMonitor");
        i.setPackage(context.getPackageName());
        i.putExtra("componentStart", true);
        context.sendBroadcast(i);
    }

    public static void notifyComponentStop(Context context) {
        Intent i = new Intent(context.getPackageName() + ".GlobalAppMonitor");
        i.setPackage(context.getPackageName());
        i.putExtra("componentStop", true);
        context.sendBroadcast(i);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            if(intent.getBooleanExtra("componentStart", false)) {
                // Only the first start while startPending is set triggers onAfterInit; later
                // starts only count.
                if(++this.activeCmpCount > 0 && this.startPending) {
                    this.startPending = false;
                    App app = App.getInstance();
                    app.onAfterInit();
                }
            } else if(intent.getBooleanExtra("componentStop", false)) {
                --this.activeCmpCount;
            }

        } catch(Throwable t) {}
        finally {
            Log.i("GlobalAppMonitor", "activeCmpCount: " + activeCmpCount);
            // Runs even after an exception, and every broadcast leaving the count non-positive
            // starts its own idle check.
            if(this.activeCmpCount > 0) return;
            Thread idleWatcher = new IdleCheckThread();
            idleWatcher.start();
        }
    }

    /**
     * Repeated calls keep the first context and receiver.
     */
    public static void init(App app) {
        if(appContext == null) {
            appContext = app.getApplicationContext();
        }
        if(instance == null) {
            instance = new GlobalAppMonitor();
        }

    }

    private final class IdleCheckThread extends Thread {
        @Override
        public final void run() {
            final GlobalAppMonitor ref = GlobalAppMonitor.this;
            try { Thread.sleep(10000); } catch(Throwable t) {}
            try {
                // Re-checked after the delay, so a start arriving within the ten seconds cancels
                // the invalidation.
                if(ref.activeCmpCount <= DEFAULT_STATE) {
                    ref.startPending = true;
                    App.getInstance().onStateInvalidated();
                }
            } catch(Throwable t) {}
        }
    }

    public static boolean hasActiveComponents() {
        if(instance == null) return false;
        return instance.activeCmpCount > DEFAULT_STATE;
    }
}
