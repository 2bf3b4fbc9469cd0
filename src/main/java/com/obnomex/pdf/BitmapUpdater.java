/*
 * Runnable that puts the bitmap of a loaded page image into a thumbnail holder's double-page image
 * view and then asks that view to redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageImageLoader.ImageResult;

final class BitmapUpdater implements Runnable {

    final PdfThumbsAdapter.ThumbHolder holder;
    final ImageResult page;

    BitmapUpdater(final PdfThumbsAdapter.ThumbHolder holder, final ImageResult page) {
        this.holder = holder;
        this.page = page;
    }

    @Override
    public final void run() {
        holder.doublePageImage.setImageBitmap(page.getBitmap());
        holder.doublePageImage.postInvalidate();
    }
}
