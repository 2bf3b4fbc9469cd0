/*
 * Runnable that, when run, puts the bitmap held by a page image result into the cover image view
 * of an index list row holder.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageImageLoader;

final class BitmapImageUpdater implements Runnable {
	final PageImageLoader.ImageResult source;
	final PdfIndexActivity.IndexViewHolder holder;

	BitmapImageUpdater(final PdfIndexActivity.IndexViewHolder holder, final PageImageLoader.ImageResult source) {
		this.holder = holder;
		this.source = source;
	}

	@Override
	public final void run() {
		this.holder.coverImage.setImageBitmap(this.source.getBitmap());
	}
}
