/*
 * Runnable that refreshes the thumbnail overlay selection of the current reader activity, doing
 * nothing when no overlay exists.
 */
package com.obnomex.pdf;

final class OuterWorkerStopTask implements Runnable {
	
	final PdfReaderActivity.BookmarkThumbnailCollector outer;
	
	OuterWorkerStopTask(final PdfReaderActivity.BookmarkThumbnailCollector outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// The activity comes from the static instance, not from the stored collector, so that
		// instance must be set when this runs.
		final PdfThumbsAdapter overlay = PdfReaderActivity.getInstance().overlay;
		if (overlay != null) {
			overlay.refreshSelection();
		}
	}
}
