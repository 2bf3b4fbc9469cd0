/*
 * Applies a finished payment on the buying screen: hides the progress, closes the screen on
 * success or shows a try-later alert on failure, and in both cases clears the purchase-in-progress
 * flag.
 */
package de.torremex.diezeit.epaper.android;

import com.obnomex.p4p.App;

final class PaymentResultRunnable implements Runnable
{
    final boolean success;
    final BuyActivity activity;

    @Override
    public void run()
    {
        final BuyActivity act = activity;
        act.hideProgress();

        if(success)
            act.finish();
        else
        {
            App.getInstance().checkConfiguration();
            act.showAlertDialog
            (
                0,
                R.string.paymentFailedTryLater,
                0,
                null
            );
        }

        // Reached after either branch, so the flag never stays set once a result arrives.
        act.purchaseInProgress = false;
    }

    PaymentResultRunnable(BuyActivity activity, boolean success)
    {
        this.activity = activity;
        this.success = success;
    }
}
