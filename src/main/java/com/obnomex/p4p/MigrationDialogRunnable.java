/*
 * Builds a three-button AlertDialog on the owner's activity, with an HTML message formatted from
 * the old and new storage labels. Each button passes one MigrationMode to the owner's
 * startMigration and then dismisses the dialog. As it shows a dialog, it has to run on the UI
 * thread.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import de.torremex.diezeit.epaper.android.R;

final class MigrationDialogRunnable implements Runnable {
   final StorageManager.StorageMigrationTask owner;
   final StorageManager.StorageVolume oldStorage;
   final StorageManager.StorageVolume newStorage;

   @Override
   public void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.getActivity());
      builder.setTitle(App.getInstance().getString(R.string.p4pstorageChooseMigrationMode));
      // The description string takes two format arguments, the old label first and the new label
      // second, and its markup is rendered by Html.fromHtml.
      builder.setMessage(Html.fromHtml(String.format(App.getInstance().getString(R.string.p4pstorageChooseMigrationModeDescription), new Object[]{this.oldStorage.label, this.newStorage.label})));
      builder.setPositiveButton(this.owner.getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            MigrationDialogRunnable.this.owner.startMigration(StorageManager.MigrationMode.MOVE_OLD_TO_NEW);
            dialog.dismiss();
         }
      });
      builder.setNegativeButton(this.owner.getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            MigrationDialogRunnable.this.owner.startMigration(StorageManager.MigrationMode.DELETE_OLD);
            dialog.dismiss();
         }
      });
      builder.setNeutralButton(this.owner.getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            MigrationDialogRunnable.this.owner.startMigration(StorageManager.MigrationMode.LEAVE_OLD_UNTOUCHED);
            dialog.dismiss();
         }
      });
      builder.create().show();
   }

   MigrationDialogRunnable(StorageManager.StorageMigrationTask owner, StorageManager.StorageVolume oldStorage, StorageManager.StorageVolume newStorage) {
      this.owner = owner;
      this.oldStorage = oldStorage;
      this.newStorage = newStorage;
   }
}
