/*
 * Registers the app's backup preferences file with the platform backup service and logs each
 * backup, full backup and restore pass, while the helper base class does the actual work.
 */
package com.obnomex.p4p;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class P4PLibBackupAgent extends BackupAgentHelper {

	static final String TAG = "P4PLibBackupAgent";
	static final String PREFS_BACKUP_KEY = "backupPreferences";

	@Override
	public final void onCreate() {
		Log.i(TAG, "onCreate");

		// Only the shared preferences file with this name is backed up; other preference files are
		// left out.
		String[] prefsToBackUp = {"backup_appPreferences"};

		BackupHelper appPreferencesHelper = new SharedPreferencesBackupHelper(this, prefsToBackUp);
		// Restore routes data to helpers by this key, so changing it leaves older backups
		// unmatched.
		addHelper(PREFS_BACKUP_KEY, appPreferencesHelper);
	}

	@Override
	public final void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
		Log.i(TAG, "onBackup");
	}

	@Override
	public final void onFullBackup(FullBackupDataOutput data) throws IOException {
		super.onFullBackup(data);
		Log.i(TAG, "onFullBackup");
	}

	@Override
	public final void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
			throws IOException {
		super.onRestore(data, appVersionCode, newState);
		Log.i(TAG, "onRestore");
	}

}
