/*
 * Updates an issue card with a download's progress on the UI thread. The card is touched only
 * while it still shows the same zip as the session, so a reused card keeps its own state. Progress
 * is measured out of a fixed 1000.
 */
package de.torremex.diezeit.epaper.android;

import android.view.View;
import android.widget.ProgressBar;

import com.obnomex.util.FontUtils;

import app.access.Issue;
import app.download.DownloadSession;
import app.download.ZipDownload;

final class ProgressUpdateRunnable implements Runnable
{
    final MainActivity.IssueCardView holder;
    final DownloadSession download;
    final int progress;
    final int maxProgress;

    @Override
    public void run()
    {
        try
        {
            final DownloadSession download = this.download;
            final MainActivity.IssueCardView holder = this.holder;

            final ZipDownload issueViewed = download.getZip();
            // This is a reference comparison: a card rebound to another issue no longer holds this
            // zip, so the update is skipped.
            if(issueViewed == holder.download)
            {
                // For example, 250 shows the text, bar and overlay, while 1000 or more hides the
                // overlay.
                if(progress < maxProgress)
                {
                    holder.progressText.setText(FontUtils.formatProgress(progress, maxProgress));
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressOverlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.progressOverlay.setVisibility(View.INVISIBLE);
                }

                final ProgressBar bar = holder.progressBar;
                // The bar's value comes from the session after reset, not from the progress passed
                // in.
                download.reset();
                bar.setMax(1000);
                holder.progressBar.setProgress(download.getProgress());
            }
        }
        catch(final Throwable t) { }
    }


    ProgressUpdateRunnable(MainActivity.IssueCardView holder, DownloadSession download, int progress)
    {
        this.holder = holder;
        this.download = download;
        this.progress = progress;
        maxProgress = 1000;
    }
}
