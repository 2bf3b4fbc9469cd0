/*
 * Main-thread runnable that applies one download progress report to a holder, provided the holder
 * still shows the download the session belongs to. Below the fixed maximum it shows DOWNLOADING
 * with formatted progress text; at or above it, it picks a finished state. The progress bar is
 * then scaled to the same maximum and set from the session's current progress.
 */
package archive.grid;

import android.widget.ProgressBar;

import app.download.DownloadSession;

import com.obnomex.util.FontUtils;

import de.torremex.diezeit.epaper.android.ZeitApplication;

final class ProgressUpdateTask implements Runnable {

    final NewspaperItemHolder holder;
    final DownloadSession session;
    final int progress;
    final int max;

    ProgressUpdateTask(final NewspaperItemHolder holder, final DownloadSession session, final int progress) {
        this.holder = holder;
        this.session = session;
        this.progress = progress;
        // Fixed scale of 1000: a report of 999 still shows DOWNLOADING, while 1000 or more shows a
        // finished state.
        max = 1000;
    }

    @Override
    public final void run() {
        if (session.getZip() != holder.download) {
            // view has been re-bound to another newspaper - drop event, we're out of date
            return;
        }

        // update progress text
        if (progress < max) {
            holder.setState(DownloadState.DOWNLOADING);
            holder.progressText.setText(FontUtils.formatProgress(progress, max));
            holder.progressText.invalidate();
        } else {
            // download ended, show the final state
            final DownloadState state;
            // Same precedence as showIssue but without the update check, so TO_UPDATE is never
            // chosen here.
            if (NewspaperItemHolder.getActions(holder).canDelete()) {
                state = DownloadState.TO_DELETE;
            } else if (ZeitApplication.getInstance2().getIssueCache().getDownloadTracker(holder.issue).isFullyDownloaded()) {
                state = DownloadState.FULLY_DOWNLOADED;
            } else {
                state = DownloadState.DOWNLOADED;
            }
            holder.setState(state);
        }

        // update progress bar
        ProgressBar pb = holder.progressBar;
        session.getMaxProgress();
        pb.setMax(1000);
        // The bar reads the session's own progress rather than the posted value, against a maximum
        // of 1000.
        pb.setProgress(session.getProgress());
        pb.invalidate();
    }

}
