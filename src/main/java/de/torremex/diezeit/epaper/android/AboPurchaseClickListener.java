/*
 * Handles the subscription dialog button: when the purchase cache accepts the activity's issue,
 * that issue opens and the buying screen closes; otherwise the print-subscription offer is hidden.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

import com.obnomex.p4p.App;

final class AboPurchaseClickListener implements DialogInterface.OnClickListener
{
    final BuyActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(App.getInstance().getPurchaseCache().accept(activity.issue))
        {
            App.getInstance().openDocument(activity.issue);
            activity.finish();
        }
        else
            activity.hidePrintAbo(null);
    }

    AboPurchaseClickListener(BuyActivity buyActivity)
    {
        activity = buyActivity;
    }
}
