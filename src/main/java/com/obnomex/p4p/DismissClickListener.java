package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * Button listener that does nothing, so tapping only dismisses the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing to do; the dialog dismisses itself
    }
}
