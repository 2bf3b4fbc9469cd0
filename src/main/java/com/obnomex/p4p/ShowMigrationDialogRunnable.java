/*
 * Closes a storage migration's progress dialog if it is showing and replaces it with an alert
 * describing the migration result. Title and message follow the result's ordinal: 0 to 2 get the
 * success title, 3 and 4 the failure title, 5 and 6 the canceled title. Each case has its own
 * message, formatted by the task. The alert can be closed only with its Ok button.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import de.torremex.diezeit.epaper.android.R;

final class ShowMigrationDialogRunnable implements Runnable {
    final StorageManager.StorageMigrationTask holder;
    final StorageManager.MigrationResult type;

    public final void run() {
        StorageManager.StorageMigrationTask task = this.holder;
        StorageManager.MigrationProgressDialog progress = task.progressDialog;
        // The progress holder and its Dialog may each be null; dismiss is called only when a
        // dialog exists and is showing.
        if (progress != null) {
            Dialog progressDialog = progress.dialog;
            if (progressDialog != null && progressDialog.isShowing()) {
                progress.dialog.dismiss();
            }
        }

        // The task's activity becomes the alert's context, so it must still be available when this
        // runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(task.getActivity());
        builder.setCancelable(false);
        int messageId;
        // Mapping is by ordinal, so reordering MigrationResult constants changes the message
        // shown; e.g. ordinal 4 shows the failure title with the low-space message.
        switch (this.type.ordinal()) {
            case 0:
                builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                messageId = R.string.p4pstorageMigrationMOVE_OK;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 1:
                builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                messageId = R.string.p4pstorageMigrationDELETE_OK;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 2:
                builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                messageId = R.string.p4pstorageMigrationLEAVE_OK;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 3:
                builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                messageId = R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 4:
                builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                messageId = R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 5:
                builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                messageId = R.string.p4pstorageMigrationCANCELED_CLEAN;
                builder.setMessage(task.formatStatus(messageId));
                break;
            case 6:
                builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                messageId = R.string.p4pstorageMigrationCANCELED_DIRTY;
                builder.setMessage(task.formatStatus(messageId));
                break;
            // Any other ordinal leaves the alert with no title or message, only the Ok button.
            default:
                break;
        }

        builder.setPositiveButton("Ok", null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    ShowMigrationDialogRunnable(StorageManager.StorageMigrationTask holder, StorageManager.MigrationResult type) {
        this.holder = holder;
        this.type = type;
    }
}
