/*
 * Deletes a set of archived issues in the background, reporting through either a ProgressDialog or
 * a DeleteTaskCallback; each constructor sets one of them and leaves the other null. The worker
 * updates the issue store, entry cache and purchase cache before deleting each issue's download
 * and cached entries. onPostExecute posts "evArchivDeleteTaskDone" with the same issues.
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.HashSet;
import java.util.Vector;

import com.obnomex.events.Events;
import app.access.Issue;
import thumbcache.EntryCache;

public final class ArchiveDeleteTask extends BaseAsyncTask {
   protected DeleteTaskCallback callback;
   protected Dialog progressDialog;
   protected Vector<Issue> archives;

   public ArchiveDeleteTask(HashSet<Issue> issues, ProgressDialog dialog) {
      this.callback = null;
      this.progressDialog = dialog;
      this.archives = new Vector<>(issues);
   }

   public ArchiveDeleteTask(HashSet<Issue> issues, DeleteTaskCallback callback) {
      this.progressDialog = null;
      this.callback = callback;
      this.archives = new Vector<>(issues);
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      App.getInstance().getIssueStore().setHidden(this.archives, false);
      if(EntryCache.getInstance() != null) {
         EntryCache.getInstance().reload();
      }

      App.getInstance().getIssueStore().removeAll(this.archives);
      App.getInstance().getPurchaseCache().removeIssues(this.archives);

      for(int i = 0; i < this.archives.size(); ++i) {
         try {
            Issue issue = archives.get(i);
            App.getInstance().createDownloadTask(issue).delete();
            if(EntryCache.getInstance() != null) {
               EntryCache.getInstance().deleteGroup(issue.getId());
            }
         } catch (Throwable e) {
         }
      }

      return null;
   }

   @Override
   protected final void onPostExecute(Object result) {
      if(this.progressDialog != null) {
         this.progressDialog.dismiss();
      }

      if(this.callback != null) {
         this.callback.onFinished();
      }

      Events.post(this.archives, "evArchivDeleteTaskDone");
   }

   @Override
   protected final void onPreExecute() {
      if(this.progressDialog != null) {
         this.progressDialog.show();
      }

      if(this.callback != null) {
         this.callback.onStarted();
      }

   }

   public interface DeleteTaskCallback {
      void onFinished();

      void onStarted();
   }
}
