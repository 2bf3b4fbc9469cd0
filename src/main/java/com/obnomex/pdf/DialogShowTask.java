/*
 * Runnable that, each time it runs, shows the preview dialog returned by the given reader
 * activity.
 */
package com.obnomex.pdf;

final class DialogShowTask implements Runnable {
	
	final PdfReaderActivity activity;
	
	DialogShowTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.getPreviewDialog().show();
	}
}
