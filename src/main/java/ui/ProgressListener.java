package ui;

/** Shows and hides the progress indicator while a task runs. */
public interface ProgressListener {

    /**
     * Paired with hideProgress around the task's run.
     */
    void showProgress();

    void hideProgress();
}
