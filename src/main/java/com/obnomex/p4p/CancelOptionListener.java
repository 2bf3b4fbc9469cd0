package com.obnomex.p4p;

import android.content.DialogInterface;

final class CancelOptionListener implements DialogInterface.OnClickListener
{
    public void onClick(final DialogInterface _dialog, final int _which)
    {
        // just go away - the only bad option is, that any path forward would require the user to change the storage
        _dialog.dismiss();
        // re-check the storage, which posts an unmounted event if needed
        StorageManager.isStorageUsable();
    }
}
