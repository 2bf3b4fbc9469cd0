/*
 * Holds a process-wide singleton that wraps an InappMessageManager whose store file lives in the
 * app's external directory, under a name hashed from the Android id hash. initialize must run
 * first: it builds the manager, creates the .inappmsgs folder, sets the static initialized flag
 * and fetches messages at once. Until then sendConfirmations, saveMessage and both message getters
 * return early or give an empty list, and getInstance hands out a bare instance whose storage and
 * directory are null. getMessages fetches again before each read, while getArchivedMessages reads
 * hidden messages without fetching.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.SessionState;

import java.io.File;
import java.util.ArrayList;

public final class InappMessageManager2 {
	
	private static InappMessageManager2 INSTANCE;
	private static boolean initialized;
	
	private InappMessageManager storage;
	private File directory;
	
	private InappMessageManager2 ( ) {
	}
	
	// --------------------------------------------------------------------------------------------
	// Initializing
	// --------------------------------------------------------------------------------------------
	
	public static void initialize ( final String apiUrl, final int userNotification, final String appNotification ) {
		// Without an API URL or app notification value nothing changes, so isInitialized keeps its
		// previous value and any earlier instance stays in use.
		if ( TextUtils.isEmpty( apiUrl ) || TextUtils.isEmpty( appNotification ) ) {
			return;
		}
		final String user = SessionState.getInstance().getAndroidIdHash();
		// The store file name is the md5 of the user hash plus a suffix, so each user id gets its
		// own file; f.exists() tells the manager whether stored data is already there.
		final String fn = SessionState.md5( user + ".iamsg" );
		final File f = new File( App.getInstance().getExternalDir(), fn );
		final InappMessageManager mgr = new InappMessageManager
			(
				f.getAbsolutePath(),
				AppConfig.instance.deriveBytesB( SessionState.getInstance().getAndroidIdHash() ),
				apiUrl,
				appNotification,
				f.exists(),
				userNotification
			);
		// every initialization starts with a fresh instance
		INSTANCE = new InappMessageManager2();
		INSTANCE.storage = mgr;
		INSTANCE.directory = new File( App.getInstance().getExternalDir(), ".inappmsgs" );
		if ( !INSTANCE.directory.isDirectory() ) {
			INSTANCE.directory.mkdirs();
		}
		// The flag must be set before sync, since sync returns early while it is false.
		initialized = true;
		INSTANCE.sync();
	}
	
	public static InappMessageManager2 getInstance ( ) {
		// An instance created here has null storage; its message methods stay inert only because
		// they check the static flag before touching storage.
		if ( INSTANCE == null ) {
			INSTANCE = new InappMessageManager2();
		}
		return INSTANCE;
	}
	
	public static boolean isInitialized ( ) {
		return initialized;
	}
	
	private void sync ( ) {
		if ( !initialized ) {
			return;
		}
		else {
			final String userId = SessionState.getInstance().getAndroidIdHash();
			final String deviceId = AppConfig.instance.getUdid();
			storage.fetchMessages( deviceId, userId );
		}
	}
	
	public void sendConfirmations ( ) {
		if ( !initialized ) {
			return;
		}
		else {
			final String userId = SessionState.getInstance().getAndroidIdHash();
			final String deviceId = AppConfig.instance.getUdid();
			storage.resendAll( deviceId, userId );
		}
	}
	
	public void saveMessage ( final InappMessage msg ) {
		if ( initialized ) {
			final String userId = SessionState.getInstance().getAndroidIdHash();
			final String deviceId = AppConfig.instance.getUdid();
			this.storage.confirmMessage( deviceId, userId, msg );
		}
	}
	
	public ArrayList getMessages ( ) {
		if ( !initialized ) {
			// The capacity of 1 is only a size hint; callers get an empty list.
			return new ArrayList( 1 );
		}
		else {
			// Each call triggers a fetch before the visible messages are read.
			sync();
			return this.storage.getVisibleMessages();
		}
	}
	
	public ArrayList getArchivedMessages ( ) {
		if ( !initialized ) {
			return new ArrayList( 1 );
		}
		else {
			return this.storage.getHiddenMessages();
		}
	}
	
	public File getDirectory ( ) {
		return this.directory;
	}
	
}
