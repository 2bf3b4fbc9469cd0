/*
 * Runnable that refreshes the reader activity's thumbnail overlay selection and ignores any
 * exception, including one from a null overlay.
 */
package com.obnomex.pdf;

final class ReaderCloseTask implements Runnable {
	
	final PdfReaderActivity activity;
	
	ReaderCloseTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			activity.overlay.refreshSelection();
		} catch (Throwable t) { }
	}
}
