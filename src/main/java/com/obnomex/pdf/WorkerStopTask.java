/*
 * Runnable that refreshes the thumbnail overlay selection of the given reader activity when that
 * activity has an overlay.
 */
package com.obnomex.pdf;

final class WorkerStopTask implements Runnable {

	final PdfReaderActivity activity;

	WorkerStopTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public final void run() {
        // The field is read once into a local, so the null check and the call use the same
        // overlay.
        final PdfThumbsAdapter overlay = activity.overlay;
        if (overlay != null) {
            overlay.refreshSelection();
        }
    }
}
