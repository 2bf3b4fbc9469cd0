/*
 * Task that fetches PDF document refs for one id through SubscriptionApi and applies coupons when
 * the list is non-empty. It then hides the progress listener and passes the result to the
 * callback.
 */
package com.obnomex.p4p;

import java.util.Vector;

import ui.ProgressListener;

public final class LoadIssuesTask
  extends BaseAsyncTask<String, Integer, SubscriptionApi.Result>
{
  private IssueListCallback callback;
  private ProgressListener progressListener;
  
  @Override
  protected SubscriptionApi.Result doInBackground(String... paramVarArgs)
  {
    SubscriptionApi.Result localResult = SubscriptionApi.fetchPdfDocuments(paramVarArgs[0]);
    // Coupons are applied only to a successful, non-empty result, and value is cast to Vector, so
    // a successful result must carry one.
    if ((localResult.success) && (((Vector)localResult.value).size() > 0)) {
      App.getInstance().applyCoupons((Vector)localResult.value);
    }
    return localResult;
  }
  
  @Override
  protected void onPostExecute(SubscriptionApi.Result paramResult)
  {
    // Progress is hidden before the callback runs.
    if (this.progressListener != null) {
      this.progressListener.hideProgress();
    }
    if (this.callback != null) {
      this.callback.onIssuesLoaded((SubscriptionApi.Result<Vector<SubscriptionApi.PdfDocumentRef>>) paramResult);
    }
  }
  
  /**
   * Either argument may be null, because each use checks it first.
   */
  public LoadIssuesTask(ProgressListener paramProgressListener, IssueListCallback paramIssueListCallback)
  {
    this.progressListener = paramProgressListener;
    this.callback = paramIssueListCallback;
  }
  
  @Override
  protected void onPreExecute()
  {
    if (this.progressListener != null) {
      this.progressListener.showProgress();
    }
  }
  
  public static abstract interface IssueListCallback
  {
    public abstract void onIssuesLoaded(SubscriptionApi.Result<Vector<SubscriptionApi.PdfDocumentRef>> paramResult);
  }
}
