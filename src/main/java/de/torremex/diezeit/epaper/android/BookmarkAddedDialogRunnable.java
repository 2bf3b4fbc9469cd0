/*
 * Builds the "bookmark added" alert with a single OK button for the pinboard task's activity and
 * stores it in the task's dialog field; it does not show the dialog.
 */
package de.torremex.diezeit.epaper.android;

import android.app.AlertDialog;

final class BookmarkAddedDialogRunnable implements Runnable
{
    final PdfActivity.PinboardTask holder;

    @Override
    public void run()
    {
        final PdfActivity.PinboardTask holder = this.holder;
        final AlertDialog.Builder builder = new AlertDialog.Builder(holder.activity);
        builder.setTitle(R.string.pdf_bookmark_dialog_added_title);
        builder.setMessage(R.string.pdf_bookmark_dialog_added_msg);
        builder.setPositiveButton(R.string.ok, null);
        holder.dialog = builder.create();
    }

    BookmarkAddedDialogRunnable(PdfActivity.PinboardTask holder)
    {
        this.holder = holder;
    }
}
