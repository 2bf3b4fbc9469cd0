/*
 * Passes the account status's app id to App.requireAppId; RestoreSubscriptTask posts it with
 * runOnUiThread.
 */
package com.obnomex.p4p;

final class ApplyResultRunnable implements Runnable {
    final SubscriptionApi.AccountStatus result;

    public final void run() {
        App.getInstance().requireAppId(this.result.appId);
    }

    ApplyResultRunnable(SubscriptionApi.AccountStatus status) {
        this.result = status;
    }
}
