/*
 * Runs an access check off the UI thread and reports it to a listener. onStart2 fires before the
 * work starts, doInBackground calls checkAccess on the subscription (INVALID when none was given),
 * and onFinished receives the result on the UI thread. A null listener simply gets no callbacks.
 */
package com.obnomex.p4p;

import app.access.AccessCheck;
import de.torremex.diezeit.epaper.android.PrintAboSubscription;

public final class LoadTask extends BaseAsyncTask<Void, Void, AccessCheck.AccessResult> {
	
	public static interface LoadListener {
		public void onFinished(AccessCheck.AccessResult result);
		public void onStart2();
	}
	
	private AccessCheck task;
	private LoadListener callback;
	
	public LoadTask(PrintAboSubscription task, LoadListener callback) {
		this.task = task;
		this.callback = callback;
	}
	
	@Override
	protected final void onPreExecute() {
		if(callback != null)
			callback.onStart2();
	}

	@Override
	protected final AccessCheck.AccessResult doInBackground(Void... params) {
		return task != null ? task.checkAccess() : AccessCheck.AccessResult.INVALID;
	}

	@Override
	protected final void onPostExecute(AccessCheck.AccessResult result) {

		if (callback != null)
			callback.onFinished(result);
		
		super.onPostExecute(result);
	}

}
