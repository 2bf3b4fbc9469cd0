/*
 * Starts a SaveHtmlTask for one in-app message, on the executor from App.getExecutor() instead of
 * AsyncTask's default.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.SaveHtmlTask;

final class InappMessageLauncher implements Runnable {
    final InappMessage inappMessage;

    public final void run() {
        AsyncTask<InappMessage, Object, Boolean> task = new SaveHtmlTask();
        InappMessage[] messages = new InappMessage[]{this.inappMessage};
        task.executeOnExecutor(App.getExecutor(), messages);
    }

    InappMessageLauncher(InappMessage message) {
        this.inappMessage = message;
    }
}
