package analytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events not yet sent, kept in the tracker's events file. A batch taken for sending stays
 * stored until markSent: sent, it is dropped; not sent, it is offered again.
 */
final class EventStore {
    final EventTracker tracker;
    private JSONArray events = new JSONArray();
    private int batchSize = 0;

    EventStore(EventTracker tracker) {
        this.tracker = tracker;
        File file = tracker.config.eventsFile;
        if (file != null && file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                // Only the decoded bytes are kept; the parse below happens once the whole file is
                // read.
                InputStream in = new XorInputStream(new BufferedInputStream(fis), new byte[8], fis);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int b;
                    while ((b = in.read()) >= 0) {
                        bytes.write(b);
                    }
                    // A truncated or undecodable file fails to parse here, and the catch keeps the
                    // empty array.
                    events = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                tracker.logError("EventStore.load", t);
            }
        }
    }

    final synchronized void add(JSONObject event) {
        events.put(event);
    }

    /**
     * Rewrites the whole array each time; a failed write is logged and memory keeps the events.
     */
    final synchronized void save() {
        try {
            OutputStream out = EventTracker.createEncryptedStream(tracker.config.eventsFile);
            try {
                out.write(events.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            tracker.logError("EventStore.save", t);
        }
    }

    final synchronized JSONArray takeBatch(int max) {
        JSONArray batch = new JSONArray();
        // batchSize remembers how many leading events went out. With 12 stored and max 5 it is 5.
        // Events added meanwhile go to the end, so markSent still removes exactly the batch from
        // the front.
        batchSize = Math.min(max, events.length());
        for (int i = 0; i < batchSize; i++) {
            batch.put(events.opt(i));
        }
        return batch;
    }

    final synchronized void markSent(boolean sent) {
        // Not sent: nothing is removed and batchSize goes back to 0, so the next takeBatch offers
        // the same events again.
        if (sent) {
            for (int i = 0; i < batchSize; i++) {
                events.remove(0);
            }
            save();
        }
        batchSize = 0;
    }
}
