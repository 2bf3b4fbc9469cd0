/*
 * Restores subscriptions while a progress indicator is shown, then reports the outcome in an
 * alert. The worker step first syncs pending purchases. When AppConfig is initialized it syncs the
 * account with the server; otherwise it re-applies the locally stored state. When the account
 * needs an app id, App.requireAppId takes over and no alert is shown.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;

import ui.ProgressListener;
import de.torremex.diezeit.epaper.android.R;
import de.torremex.diezeit.epaper.android.ZeitActivity;

public final class RestoreSubscriptTask extends BaseAsyncTask {
    private RestoreCallback callback;
    private ProgressListener progressDialog;

    public interface RestoreCallback {}

    // Result: 0 = restored, 1 = failed, 2 = app id required
    protected final Object doInBackground(Object[] params) {
        Boolean[] flags = (Boolean[]) params;
        App.getInstance().syncPendingPurchases(false);
        if (AppConfig.isInitialized) {
            SubscriptionApi.AccountStatus status = App.getInstance().syncAccount(true);
            if (status != null) {
                if (status.isNew) {
                    return 0;
                }
                // requireAppId goes through runOnUiThread when an activity exists; otherwise it is
                // called directly on the worker thread.
                if (status.needsSync) {
                    if (App.getInstance().getActivity() != null) {
                        App.getInstance().getActivity().runOnUiThread(new ApplyResultRunnable(status));
                    } else {
                        App.getInstance().requireAppId(status.appId);
                    }

                    return 2;
                }
            }
        } else if (App.getInstance().applyLocalState(App.getInstance().getState(), App.getInstance().getPurchaseCache(), App.getInstance().getIssueStore(), true, true)) {
            return 0;
        }

        // Reached when the sync gives null or a status that is neither new nor needing sync, or
        // when applying local state returns false.
        return 1;
    }

    protected final void onPostExecute(Object result) {
        Integer code = (Integer) result;
        ProgressListener dialogHost = this.progressDialog;
        if (dialogHost != null) {
            dialogHost.hideProgress();
        }

        if (code != 2) {
            RestoreCallback restoreCallback = this.callback;
            if (restoreCallback != null) {
                boolean restored;
                if (code == 0) {
                    restored = true;
                } else {
                    restored = false;
                }

                // The callback is cast to ZeitActivity and used as the dialog's context, so it
                // must be one; a null callback skips the alert.
                ZeitActivity activity = (ZeitActivity) restoreCallback;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(restored ? R.string.aboRestoredOK : R.string.aboRestoreFailed);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }

    }

    public RestoreSubscriptTask(RestoreCallback callback, ProgressListener progressDialog) {
        this.callback = callback;
        this.progressDialog = progressDialog;
    }

    protected final void onPreExecute() {
        ProgressListener dialogHost = this.progressDialog;
        if (dialogHost != null) {
            dialogHost.showProgress();
        }

    }
}
