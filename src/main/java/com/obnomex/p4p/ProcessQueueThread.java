/*
 * Passes the given queue to app.finishPendingPurchases, so that work runs on this new thread, off
 * the caller's thread.
 */
package com.obnomex.p4p;

import java.util.Vector;

final class ProcessQueueThread extends Thread {
    final App app;
    final Vector queue;

    public final void run() {
        this.app.finishPendingPurchases(this.queue);
    }

    ProcessQueueThread(App app, Vector queue) {
        super();
        this.app = app;
        this.queue = queue;
    }
}
