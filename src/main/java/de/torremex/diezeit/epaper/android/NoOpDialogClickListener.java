/*
 * Dialog click listener whose onClick does nothing with the dialog or the pressed button index.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
