package analytics;

/** Writes the stored events to their file, on the tracker's thread. */
final class SaveEventsTask implements Runnable {
    final EventStore store;

    SaveEventsTask(EventStore store) {
        this.store = store;
    }

    /**
     * save logs its own failure; nothing here retries it.
     */
    public final void run() {
        store.save();
    }
}
