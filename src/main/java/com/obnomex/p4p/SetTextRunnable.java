/*
 * Puts the given text into a migration task's progress-dialog description, as a Runnable for
 * posting to the UI thread.
 */
package com.obnomex.p4p;

final class SetTextRunnable implements Runnable {
    final StorageManager.StorageMigrationTask holder;
    final String text;

    public final void run() {
        this.holder.progressDialog.descriptionView.setText(this.text);
    }

    SetTextRunnable(StorageManager.StorageMigrationTask holder, String text) {
        this.holder = holder;
        this.text = text;
    }
}
