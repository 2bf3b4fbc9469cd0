/*
 * Runnable that has the reader's current page fragment redraw after its stored 500 ms delay,
 * ignoring any failure such as a missing adapter or fragment.
 */
package com.obnomex.pdf;

final class DelayedPageScroll implements Runnable {

    final PdfReaderActivity activity;
    final int delayMillis;

    DelayedPageScroll(PdfReaderActivity activity) {
        this.activity = activity;
        this.delayMillis = 500;
    }

    @Override
    public final void run() {
        try {
            activity.pageAdapter.currentFragment.invalidateDelayed(this.delayMillis);
        } catch (Throwable e) {
        }
    }
}
