/*
 * Clears the storage manager's shared unmounted-dialog slot when that dialog closes.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnDismissListener
{
    @Override
    public void onDismiss(DialogInterface _dialog)
    {
        // The slot is cleared only if no newer dialog has replaced this one.
        if (_dialog == StorageManager.getCurrentDialog())
        {
            StorageManager.setCurrentDialog(null);
        }
    }
}
