/*
 * Creates a StorageManager.MigrationProgressDialog for the owner with the given country code and
 * reload flag, stores it in the owner's progressDialog field and shows it.
 */
package com.obnomex.p4p;

final class StartLoadRunnable implements Runnable {
   final StorageManager.StorageMigrationTask owner;
   final String countryCode;
   final boolean forceReload;

   @Override
   public void run() {
      String countryCode = this.countryCode;
      boolean forceReload = this.forceReload;
      StorageManager.StorageMigrationTask owner = this.owner;
      owner.progressDialog = new StorageManager.MigrationProgressDialog(owner, countryCode, forceReload);
      owner.progressDialog.show();
   }

   StartLoadRunnable(StorageManager.StorageMigrationTask owner, String countryCode, boolean forceReload) {
      this.owner = owner;
      this.countryCode = countryCode;
      this.forceReload = forceReload;
   }
}
