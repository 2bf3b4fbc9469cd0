package analytics;

import org.json.JSONObject;

/** Queues one event in the store, on the tracker's thread. */
final class AddEventTask implements Runnable {
    final EventStore store;
    final JSONObject event;

    AddEventTask(EventStore store, JSONObject event) {
        this.store = store;
        this.event = event;
    }

    /**
     * store.add is synchronized, so this may run while another thread takes a batch.
     */
    public final void run() {
        store.add(event);
    }
}
