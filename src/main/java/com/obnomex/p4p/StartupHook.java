package com.obnomex.p4p;

import android.util.Log;

/**
 * Installed once per process at the start of App.onCreate: logs an uncaught exception with the
 * thread it ended, then hands it to the handler that was there before.
 */
final class StartupHook implements Thread.UncaughtExceptionHandler {

    static StartupHook instance;

    private final Thread.UncaughtExceptionHandler previous;

    private StartupHook(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    static synchronized void install() {
        // Installs only once per process. A second call would otherwise wrap the hook around
        // itself and log each crash twice.
        if (instance == null) {
            instance = new StartupHook(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("AppLifeCycle", "uncaught in " + thread.getName(), error);
        // Passing the error on keeps the earlier handler's behaviour. With none, the error is only
        // logged.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
