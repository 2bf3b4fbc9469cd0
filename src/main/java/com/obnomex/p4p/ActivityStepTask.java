/*
 * When performed, passes the stored app state to the activity's onAppStateChanged; a null state is
 * skipped.
 */
package com.obnomex.p4p;

import ui.UiTask;

final class ActivityStepTask extends UiTask {

	final P4PActivity activity;
	final AppState page;
	
	ActivityStepTask(final P4PActivity activity, final AppState page) {
		this.activity = activity;
		this.page = page;
	}

	@Override
	protected final void perform() {
		if (this.page != null)
			this.activity.onAppStateChanged(this.page);
		
	}
	
}
