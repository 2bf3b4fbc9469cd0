/*
 * Runs on the main thread, posted by a result row's repaint callback, and sets a finished
 * thumbnail bitmap into that row's single or double thumbnail view.
 */
package app.pdf.search;

import android.widget.ImageView;

import com.obnomex.pdf.engine.PageImageLoader;

// Applies a loaded thumbnail if the holder still shows that page.
final class ThumbnailUpdater implements Runnable {
    final SearchResultsAdapter.ResultViewHolder vHolder;
    final PageImageLoader.ImageResult thumbnail;

    ThumbnailUpdater (SearchResultsAdapter.ResultViewHolder a_holder, PageImageLoader.ImageResult a_thumbnail) {
        super();
        vHolder = a_holder;
        thumbnail = a_thumbnail;
    }

    @Override
    public final void run () {
        // Rows are recycled, so a late image for another page is dropped; landscape pages use
        // thumbView and other pages doubleThumbView, as in bind.
        if (thumbnail.getPageIndex() == vHolder.result.getPage().getPageIndex()) {
            ImageView thumbView = null;
            if (vHolder.result.getPage().isLandscape()) {
                thumbView = vHolder.thumbView;
                thumbView.setImageBitmap(thumbnail == null ? null : thumbnail.getBitmap());
            } else {
                thumbView = vHolder.doubleThumbView;
                thumbView.setImageBitmap(thumbnail == null ? null : thumbnail.getBitmap());
            }
        }
    }
}
