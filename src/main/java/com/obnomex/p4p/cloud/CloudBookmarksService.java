/*
 * Bound Android service that returns one shared BookmarksBinder instance to every binding client.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import bookmarks.BookmarksBinderBase;

public class CloudBookmarksService extends Service {

 @Override
 public final IBinder onBind(Intent intent) {
  return binder;
 }

 @Override
 public final int onStartCommand(Intent intent, int flags, int startId) {
  // START_STICKY asks the system to recreate the service after it has been killed.
  return START_STICKY;
 }

 private final BookmarksBinderBase binder = new BookmarksBinder();

}
