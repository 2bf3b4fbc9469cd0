/*
 * Sleeps 60000 ms (one minute), then posts the UI task to the activity's UI thread; an
 * interruption or other failure drops it silently.
 */
package com.obnomex.p4p;

import ui.UiTask;

final class DelayedUiTask implements Runnable {
	final P4PActivity activity;
	final int delayMillis;
	final UiTask uiTask;

	DelayedUiTask(final P4PActivity activity, final UiTask uiTask) {
		this.activity = activity;
		this.delayMillis = 1 * 60 * 1000;
		this.uiTask = uiTask;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(this.delayMillis);
			this.activity.runOnUiThread(this.uiTask);
		} catch (Throwable t) {
		}
	}
}
