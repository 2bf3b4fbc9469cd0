package com.obnomex.events;

import java.lang.ref.WeakReference;

import listeners.EventListener;

/**
 * Task posted with a delay. It holds the listener strongly until it runs, so the listener cannot
 * be collected while it waits.
 */
final class DelayedDispatchTask implements Runnable {
    final EventListener listener;
    final String name;
    final Object data;
    final WeakReference reference;

    DelayedDispatchTask(EventListener listener, String name, Object data, WeakReference reference) {
        this.listener = listener;
        this.name = name;
        this.data = data;
        this.reference = reference;
    }

    public final void run() {
    	String name = this.name;
    	Object data = this.data;
        // A false result clears the weak reference, so the next dispatch for any event drops this
        // listener from the list.
        if (!this.listener.onEvent(data, name)) {
            this.reference.clear();
        }
    }
}
