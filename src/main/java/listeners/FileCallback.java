package listeners;

import java.io.File;

/** Told when a file has been written; null when writing it failed. */
public interface FileCallback {

    /**
     * Check for null before use: it marks a failed write.
     */
    void onFileSaved(File file);
}
