package analytics;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The tracking configuration from the server (the send "url", "minRequestIntervalSeconds",
 * "maxEventsPerRequest"), kept in the tracker's config file so a start without network has it.
 */
final class RemoteConfig {
    final EventTracker tracker;
    JSONObject json;

    RemoteConfig(EventTracker tracker) {
        this.tracker = tracker;
        File file = tracker.config.configFile;
        try {
            if (file != null && file.isFile()) {
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            tracker.logError("RemoteConfig.load", t);
        }
        // Runs even when a cached file was loaded; the cached json serves until a fetch succeeds.
        refresh();
    }

    /**
     * True once either the cached file or a fetch gave a configuration.
     */
    final boolean isAvailable() {
        return json != null;
    }

    /** Fetches the configuration again on the tracker's thread; a failure keeps the old one. */
    final void refresh() {
        tracker.scheduler.execute(new Runnable() {
            public final void run() {
                try {
                    HttpHelper.Result<String> result = HttpHelper.fetchText(tracker.config.serverUrl);
                    if (result.isSuccessful()) {
                        // A body that is not a JSON object throws here, and the old json stays.
                        JSONObject fetched = new JSONObject(result.getBody());
                        // The file is written before json is replaced, so a failed write also
                        // keeps the old configuration in memory.
                        Files.write(tracker.config.configFile.toPath(), fetched.toString().getBytes(StandardCharsets.UTF_8));
                        json = fetched;
                    }
                } catch (Throwable t) {
                    tracker.logError("RemoteConfig.refresh", t);
                }
            }
        });
    }
}
