/*
 * Handles the apply button of the storage options dialog by closing the dialog and handing the
 * original and the chosen volume to a new migration task.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.DialogInterface;

final class ApplyOptionListener implements DialogInterface.OnClickListener
{
    ApplyOptionListener(final Activity _a, final StorageManager.StorageOptionsDialog _o)
    {
        this.activity = _a;
        this.options = _o;
    }

    public void onClick(final DialogInterface _dialog, final int _which)
    {
        _dialog.dismiss();
        // start a background task!!
        final StorageManager.StorageMigrationTask _migrator = new StorageManager.StorageMigrationTask();
        // If the original volume is mounted, start first shows a chooser for what to do with the
        // old files; otherwise it migrates without touching them.
        _migrator.start(activity, options.originalVolume, options.selectedVolume);
    }

    final Activity activity;

    final StorageManager.StorageOptionsDialog options;
}
