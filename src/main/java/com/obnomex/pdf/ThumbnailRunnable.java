/*
 * Posted to the main looper by ThumbHolder's repaint callback; puts a landscape page's thumbnail
 * bitmap into the holder's single-page image and requests a redraw.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageImageLoader;

final class ThumbnailRunnable implements Runnable {
	final PageImageLoader.ImageResult bitmap;
	final PdfThumbsAdapter.ThumbHolder thumbHolder;
	
	ThumbnailRunnable(final PdfThumbsAdapter.ThumbHolder thumbHolder, 
			final PageImageLoader.ImageResult bitmap){
		this.thumbHolder=thumbHolder;
		this.bitmap=bitmap;
	}

	@Override
	public final void run() {
		this.thumbHolder.singlePageImage.
							setImageBitmap(bitmap.getBitmap());
		this.thumbHolder.singlePageImage.postInvalidate();
	}
}
