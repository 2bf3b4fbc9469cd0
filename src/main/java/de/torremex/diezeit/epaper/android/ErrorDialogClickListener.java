/*
 * Does nothing on click; the alert still closes when its button is pressed.
 */
package de.torremex.diezeit.epaper.android;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
