/*
 * Task that fetches PDF info for a product group through SubscriptionApi and passes the result to
 * a callback, then hides any progress listener.
 */
package com.obnomex.p4p;

import ui.ProgressListener;

import app.access.ProductGroup;

public final class LoadCompaniesTask extends BaseAsyncTask<String, Integer, SubscriptionApi.Result> {

	private CompanyCallback callback;
    private ProgressListener progressListener;
	private ProductGroup source;


    public interface CompanyCallback {
        void onCompaniesLoaded(SubscriptionApi.Result<SubscriptionApi.PdfInfo> result);
    }

    @Override
	protected SubscriptionApi.Result doInBackground(String... params) {

		// Only params[0] is read, so execute needs at least one argument.
		return SubscriptionApi.fetchPdfInfo(source.getGroupId(), params[0]);
	}

	public LoadCompaniesTask(ProductGroup source, CompanyCallback callback) {
		super();

		this.callback = callback;
        // The task starts with no progress listener, so the show and hide steps are skipped unless
        // one is assigned.
        this.progressListener = null;

		// tasks for a sub-group load the data of their parent group
		if (source.getParentId() >= 0) {
			this.source = source.getParent();
		} else {
			this.source = source;
		}
	}

    @Override
    protected void onPostExecute(SubscriptionApi.Result result) {

        // The callback runs before progress is hidden, the reverse order of LoadIssuesTask.
        if (callback != null) {
            callback.onCompaniesLoaded(result);
        }

        if (progressListener != null) {
            progressListener.hideProgress();
        }
	}

    @Override
	protected void onPreExecute() {
		if (progressListener != null) {
			progressListener.showProgress();
		}
	}
}
