package progress;

/** Told when the app's initial load starts and when it has finished. */
public interface ProgressHandler {

    /**
     * Followed by onInitFinished when the load has ended.
     */
    void onInitStarted();

    void onInitFinished();
}
