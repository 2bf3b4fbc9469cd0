/*
 * Runnable that shows a download as finished on an archive grid item. It does so only while the
 * holder's downloadState is still this download's zip; it then hides the progress text and bar,
 * shows the new label and redraws the fragment's grid.
 */
package com.obnomex.pdftest;

import app.download.DownloadSession;

final class ArchiveItemFinishedUpdater
implements Runnable
{

    ArchiveItemFinishedUpdater(PdfTestArchivFragment.ItemViewHolder itemviewholder, DownloadSession downloadsession)
    {

        holder = itemviewholder;
        download = downloadsession;

    }

    public final void run()
    {
    // ignore updates for a download the holder no longer shows
    if(download.getZip() != holder.downloadState) return;

                // 4 is View.INVISIBLE and 0 is View.VISIBLE, so the hidden views keep their layout
                // space.
                holder.progressText.setVisibility(4);
                holder.progressBar.setVisibility(4);
                holder.newLabel.setVisibility(0);
                holder.fragment.gridView.invalidateViews();

    }

    final PdfTestArchivFragment.ItemViewHolder holder;
    final DownloadSession download;
}
