/*
 * Runnable that applies one progress value to an archive grid item, but only while the holder's
 * downloadState is still this download's zip. Below the maximum it updates the progress text. At
 * or above it, it switches the item to its on-device look. It then syncs the progress bar from the
 * session.
 */
package com.obnomex.pdftest;

import app.download.DownloadSession;

import com.obnomex.util.FontUtils;

import de.torremex.diezeit.epaper.android.R;

final class ArchiveProgressUpdater
implements Runnable
{

    ArchiveProgressUpdater(PdfTestArchivFragment.ItemViewHolder itemviewholder, DownloadSession downloadsession, int i)
    {
        holder = itemviewholder;
        download = downloadsession;
        progress = i;
        // The scale is fixed at 1000, and the progress bar below uses the same maximum.
        maxProgress = 1000;
    }

    public final void run()
    {
        // ignore updates for a download the holder no longer shows
        if(download.getZip() != holder.downloadState) return;

            // For example, a progress of 500 is shown as text via FontUtils.formatProgress(500,
            // 1000), while 1000 or more takes the finished branch.
            if(progress < maxProgress)
            {
                holder.progressText.setText(FontUtils.formatProgress(progress, maxProgress));
                holder.progressText.invalidate();
            } else
            {
                holder.progressText.setVisibility(4);
                // In edit mode the overlay stays visible, so it is only hidden outside edit mode.
                if(!holder.fragment.editModeHandler.isEditing())
                    holder.overlay.setVisibility(4);
                holder.coverContainer.setBackgroundResource(R.drawable.pdftest_arch_magazin_bg_ondevice);
                holder.overlay.postInvalidate();
            }
            download.reset();
            holder.progressBar.setMax(1000);
            // The bar shows the session's own progress, read after reset(), not the progress value
            // passed to this runnable.
            holder.progressBar.setProgress(download.getProgress());
            holder.progressBar.invalidate();
        }

    final PdfTestArchivFragment.ItemViewHolder holder;
    final DownloadSession download;
    final int maxProgress;
    final int progress;
}
