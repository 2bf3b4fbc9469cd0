package com.obnomex.p4p;

/**
 * Replaces the stored entry and refreshes the session in the background, then installs the entry
 * as the current state on the UI thread.
 */
public final class ReplaceEntryTask extends BaseAsyncTask {
    private AppState entry;

    protected final Object doInBackground(Object[] params) {
        Void[] unused = (Void[]) params;
        // The user name is set to the account's app id before the state is applied, so the steps
        // that follow see it.
        SessionState.getInstance().setUserName(this.entry.appConfig.appId);
        App.getInstance().applyLocalState(this.entry, App.getInstance().getPurchaseCache(), App.getInstance().getIssueStore(), false, true);
        App.getInstance().getPurchaseCache().refreshSubscriptions(this.entry);
        App.getInstance().syncAccount(false);
        return this.entry;
    }

    protected final void onPostExecute(Object result) {
        AppState state = (AppState) result;
        if (state != null) {
            state.setStatusCode(1);
            App.getInstance().setState(state);
            App.getInstance().reloadState();
        }

    }

    public ReplaceEntryTask(AppState entry) {
        this.entry = entry;
    }
}
