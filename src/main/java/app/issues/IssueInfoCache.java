/*
 * Keeps a per-issue cache of a title and teaser fetched as XML from a web address, persisted as
 * block 1 of the inherited store, and builds display labels for issues. requestUpdate starts a
 * background DocumentInfoUpdateTask, which parses the XML and publishes a ProgressResult for each
 * edition. onProgressUpdate then merges the results into infos, saves the store, notifies the
 * registered observers and frees the pending ids. Separately, per-issue IssueDownloadTracker
 * objects and their page receivers follow page-by-page downloads and post evDownloadFinished. load
 * must run first for getTitle and getTeaser to see earlier results, and unregisterReceivers
 * releases what getDownloadTracker registered.
 */
package app.issues;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.access.Issue;
import app.access.ProductGroup;
import app.download.DownloadSession;
import app.download.SessionObserver;
import app.download.ZipDownload;
import listeners.EventListener;
import pages.PageStore;

import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.PersistentStore;

import de.torremex.diezeit.epaper.android.R;
import de.torremex.diezeit.epaper.android.ZeitApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class IssueInfoCache extends PersistentStore {
   private Context context;
   private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
   /**
    * Observers are the weak keys and the values are always null, so an observer that no one else
    * still references may drop out without being removed.
    */
   private WeakHashMap<IssueObserver, Void> observers;
   /**
    * After each merge this holds at most one record per issue id; getTitle and getTeaser search it
    * linearly.
    */
   private ArrayList<DocumentInfo> infos;
   /**
    * Ids of issues whose update task has not yet published a result, so a second requestUpdate for
    * the same id starts no second task.
    */
   private ArrayList<Integer> pendingIds;
   /**
    * Both maps are keyed by issue id and filled only by getDownloadTracker; unregisterReceivers
    * empties this one but leaves the trackers in place.
    */
   private HashMap<Integer, PdfPPDService.PPDBroadcastReceiver> receivers;
   private HashMap<Integer, IssueInfoCache.IssueDownloadTracker> trackers;

   /**
    * Joins the publication name and the date label with a space; a null edition gives an empty
    * string.
    */
   public static String getEditionLabel(Issue edition) {
      if(edition == null) {
         return "";
      } else {
         return edition.getPublication().getName() + " " + getEditionDateLabel(edition);
      }
   }

   @Override
   public final synchronized boolean load() {
      // The inherited load must succeed before readBlock can return stored data.
      if(!super.load()) {
         return false;
      }

      try {
         // A null block means nothing has been saved yet, which leaves infos empty and still
         // counts as a successful load.
         byte[] data = this.readBlock(1);
         // Clearing first makes a reload replace the list instead of appending duplicates.
         this.infos.clear();
         if(data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

            int count = in.readInt();
            for(int i = 0; i < count; ++i) {
               this.infos.add(new IssueInfoCache.DocumentInfo(in));
            }
         }

         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Walks up to the root product group and looks for its first issue released on the same
    * calendar day. That issue's title is used if it is non-empty and not the root's name (ignoring
    * case); otherwise the edition's own release date is formatted as dd.MM.yyyy. For example, a
    * same-day title equal to the root name "X" falls back to the date.
    */
   public static String getEditionDateLabel(Issue edition) {
      if(edition == null) {
         return "";
      }

      Calendar releaseDay = Calendar.getInstance();
      releaseDay.setTime(edition.getReleaseDate());

      ProductGroup root;
      // The loop body is empty; the walk stops at the first group whose parent id is negative.
      for(root = edition.getPublication(); root.getParentId() >= 0; root = root.getParent()) {
         ;
      }

      // look for the root group's edition released on the same day
      Iterator<Issue> iterator = root.getDocuments().iterator();

      while(true) {
         Issue sameDay;
         if(iterator.hasNext()) {
            sameDay = iterator.next();
            Calendar other = Calendar.getInstance();
            other.setTime(sameDay.getReleaseDate());
            // Fields 1 and 6 are Calendar.YEAR and Calendar.DAY_OF_YEAR, so the time of day is
            // ignored and only the day in the default time zone must match.
            if(other.get(1) != releaseDay.get(1) || other.get(6) != releaseDay.get(6)) {
               continue;
            }
         } else {
            sameDay = null;
         }

         // The match may be the edition itself when it belongs to the root group.
         return sameDay != null && sameDay.getTitle() != null && sameDay.getTitle().length() > 0 && !root.getName().equalsIgnoreCase(sameDay.getTitle())?sameDay.getTitle():DATE_FORMAT.format(edition.getReleaseDate());
      }
   }

   /**
    * Writes the record count and then each record into block 1 before persisting. The result is
    * true only when the inherited save reports success, and any exception yields false.
    */
   @Override
   public final synchronized boolean save() {
      boolean saved = false;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.infos.size());
         Iterator iterator = this.infos.iterator();

         while(iterator.hasNext()) {
            ((IssueInfoCache.DocumentInfo)iterator.next()).save(out);
         }

         byte[] data = bytes.toByteArray();
         this.writeBlock(1, data);
         saved = super.save();
      } catch (Throwable e) {
      }

      return saved;
   }

   /**
    * Locks the cache, the same monitor onProgressUpdate holds while it takes its observer
    * snapshot.
    */
   public final void addObserver(IssueInfoCache.IssueObserver observer) {
      synchronized(this) {
         this.observers.put(observer, null);
      }
   }

   /**
    * A null edition gives "Ausgabe". Otherwise the title is used, or the formatted date when the
    * title is empty or equals the publication name, and then a prefix is added. The prefix is the
    * app name string when the publication has a non-null subgroup list, else the publication name.
    * For example, publication "P" without subgroups and an empty title gives "P Ausgabe " plus the
    * date.
    */
   public final String getDisplayName(Issue edition) {
      String name;
      if(edition == null) {
         name = "Ausgabe";
      } else {
         String title = edition.getTitle();
         if(title != null && title.length() != 0 && !edition.getPublication().getName().equalsIgnoreCase(title)) {
            name = title;
         } else {
            name = DATE_FORMAT.format(edition.getReleaseDate());
         }

         if(edition.getPublication().getSubgroups() != null) {
            name = this.context.getString(R.string.in_app_name) + " Ausgabe " + name;
         } else {
            name = edition.getPublication().getName() + " Ausgabe " + name;
         }
      }

      return name;
   }

   /**
    * Creates one tracker per issue id and reuses it later. Separately, it registers one page
    * receiver per id for that issue's download directory, so after unregisterReceivers the next
    * call registers a new one for the existing tracker.
    */
   public final IssueInfoCache.IssueDownloadTracker getDownloadTracker(Issue edition) {
      IssueInfoCache.IssueDownloadTracker tracker;
      if(edition == null) {
         tracker = null;
      } else {
         Integer id = Integer.valueOf(edition.getId());
         IssueInfoCache.IssueDownloadTracker cached = null;
         // The instanceof test is also false for a missing entry, which sends that case to
         // creation.
         if(this.trackers.get(id) instanceof IssueInfoCache.IssueDownloadTracker) {
            IssueInfoCache.IssueDownloadTracker found = (IssueInfoCache.IssueDownloadTracker)this.trackers.get(id);
            cached = found;
         }

         tracker = cached;
         if(cached == null) {
            tracker = new IssueInfoCache.IssueDownloadTracker(edition);
            this.trackers.put(id, tracker);
         }

         if(this.receivers.get(id) == null) {
            // The tracker is passed as the page listener, so page notifications for this directory
            // arrive in its onPagesAvailable.
            PdfPPDService.PPDBroadcastReceiver receiver = PdfPPDService.registerPageReceiver(App.getInstance(), App.getInstance().createDownloadTask(edition).getDirectory(), tracker);
            this.receivers.put(id, receiver);
         }
      }

      return tracker;
   }

   /**
    * Returns null when no record exists for the issue's id. Records restored by load hold an empty
    * string where null was saved.
    */
   public final String getTeaser(Issue edition) {
      String teaser = null;
      if(edition != null) {
         Iterator iterator = this.infos.iterator();

         while(true) {
            if(!iterator.hasNext()) {
               break;
            }

            IssueInfoCache.DocumentInfo info = (IssueInfoCache.DocumentInfo)iterator.next();
            if(info.version == edition.getId()) {
               teaser = info.description;
               break;
            }
         }
      }

      return teaser;
   }

   /**
    * Same lookup as getTeaser; an uncached issue gives null, and a restored record gives an empty
    * string for a saved null.
    */
   public final String getTitle(Issue edition) {
      String title = null;
      if(edition != null) {
         Iterator iterator = this.infos.iterator();

         while(true) {
            if(!iterator.hasNext()) {
               break;
            }

            IssueInfoCache.DocumentInfo info = (IssueInfoCache.DocumentInfo)iterator.next();
            if(info.version == edition.getId()) {
               title = info.title;
               break;
            }
         }
      }

      return title;
   }

   /**
    * Uses the same title-or-date choice as getDisplayName, but always prefixes the app name string
    * and adds no "Ausgabe".
    */
   public final String getDisplayTitle(Issue edition) {
      String displayTitle;
      String label;
      if(edition == null) {
         displayTitle = "";
      } else {
         String title = edition.getTitle();
         if(title != null && title.length() != 0 && !edition.getPublication().getName().equalsIgnoreCase(title)) {
            label = title;
         } else {
            label = DATE_FORMAT.format(edition.getReleaseDate());
         }

         displayTitle = this.context.getString(R.string.in_app_name) + " " + label;
      }

      return displayTitle;
   }

   /**
    * Download states 1 and 2 give false, and so do a null task or any state other than 3. In state
    * 3, a non-page-by-page edition is finished at once. A page-by-page edition asks its tracker,
    * which may create the tracker and register a receiver as a side effect.
    */
   public final boolean isDownloadFinished(Issue edition) {
      boolean finished;
      if(edition == null) {
         finished = false;
      } else {
         ZipDownload download = App.getInstance().createDownloadTask(edition);
         if(download != null && (download.getState() == 1 || download.getState() == 2)) {
            finished = false;
         } else if(download != null && download.getState() == 3) {
            if(!edition.isPageByPage()) {
               finished = true;
            } else {
               IssueInfoCache.IssueDownloadTracker tracker = this.getDownloadTracker(edition);
               finished = false;
               if(tracker != null) {
                  finished = tracker.isFullyDownloaded();
               }
            }
         } else {
            finished = false;
         }
      }

      return finished;
   }

   /**
    * The context should be the one the receivers were registered with; the map is cleared so the
    * next getDownloadTracker registers again.
    */
   public final void unregisterReceivers(Context context) {
      Iterator iterator = this.receivers.values().iterator();

      while(iterator.hasNext()) {
         PdfPPDService.PPDBroadcastReceiver receiver = (PdfPPDService.PPDBroadcastReceiver)iterator.next();
         context.unregisterReceiver(receiver);
      }

      this.receivers.clear();
   }

   public final void removeObserver(IssueInfoCache.IssueObserver observer) {
      synchronized(this) {
         this.observers.remove(observer);
      }
   }

   /**
    * Tasks run on the shared thread pool, so several editions can update in parallel. The id stays
    * pending until onProgressUpdate handles that edition's result.
    */
   public final void requestUpdate(Issue edition) {
      if(edition != null) {
         int id = edition.getId();
         if(!this.pendingIds.contains(Integer.valueOf(id))) {
            this.pendingIds.add(Integer.valueOf(id));
            (new IssueInfoCache.DocumentInfoUpdateTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Issue[]{edition});
         }

      }
   }

   /**
    * The name and key go to the inherited store; nothing is read until load is called.
    */
   public IssueInfoCache(Context context, String name, byte[] key) {
      super(context, name, key);
      this.context = context;
      this.observers = new WeakHashMap();
      this.infos = new ArrayList();
      this.pendingIds = new ArrayList();
      this.receivers = new HashMap();
      this.trackers = new HashMap();
   }

   /**
    * Called from onProgressUpdate, which AsyncTask runs on the UI thread.
    */
   public interface IssueObserver {
      void onIssueUpdated(Issue edition);
   }

   /**
    * Follows one issue's page-by-page download through a PageStore built from the download
    * directory and posts evDownloadFinished once every page is present and the download is
    * finished.
    */
   public final class IssueDownloadTracker implements PdfPPDService.PageListener, SessionObserver, EventListener {
      private Issue issue;
      private ZipDownload issueInfo;
      private PageStore document;
      /**
       * Set when the download event has been posted, so further page notifications post nothing
       * until onEvent or reset clears it.
       */
      private boolean downloadNotified;

      @Override
      public final synchronized boolean onEvent(Object source, String event) {
         boolean matched;
         if(event != null && this.issueInfo != null && this.issueInfo.eventName().equalsIgnoreCase(event)) {
            this.downloadNotified = false;
            matched = true;
         } else {
            matched = false;
         }

         return matched;
      }

      /**
       * Reloads the page store when it or its page array is missing. The result is true only if
       * every flag is true, so an empty array counts as complete and an unreadable store as
       * incomplete.
       */
      public final boolean isFullyDownloaded() {
         if(this.document == null || this.document.getAvailablePages() == null) {
            this.updateDocument(this.issueInfo, -1);
         }

         boolean complete;
         if(this.document != null && this.document.getAvailablePages() != null) {
            complete = true;

            for(int i = 0; i < this.document.getAvailablePages().length; ++i) {
               if(!this.document.getAvailablePages()[i]) {
                  complete = false;
                  break;
               }
            }
         } else {
            complete = false;
         }

         return complete;
      }

      @Override
      public final synchronized void onPagesAvailable(int page, int total, boolean[] flags) {
         this.updateDocument(this.issueInfo, page);
         if(!this.downloadNotified) {
            this.downloadNotified = true;
            String event = this.issueInfo.eventName();
            Events.post(this.issueInfo, event);
            // Both checks are needed: the tracker sees all pages, and isDownloadFinished also
            // requires download state 3.
            if(this.isFullyDownloaded() && IssueInfoCache.this.isDownloadFinished(this.issue)) {
               Events.post(this.issue, "evDownloadFinished");
            }
         }
      }

      @Override
      public final void onSessionChanged(DownloadSession session) {
         // Passing -1 forces the store to be rebuilt from the session's zip directory.
         this.updateDocument(session.getZip(), -1);
         if(this.isFullyDownloaded() && IssueInfoCache.this.isDownloadFinished(this.issue)) {
            Events.post(this.issue, "evDownloadFinished");
         }

      }

      /**
       * Lets the next onPagesAvailable post the download event again.
       */
      public final void reset() {
         this.downloadNotified = false;
      }

      public final void updateDocument(ZipDownload download, int page) {
         // Rebuilds when there is no store, when the store has no page array, or when page is -1.
         // A failed construction leaves document null, and then nothing is marked.
         if(this.document == null || this.document.getAvailablePages() == null || page == -1) {
            File directory = download.getDirectory();
            int defaultValue = PdfPPDService.DEFAULT_INT;

            PageStore status;
            try {
               status = new PageStore(directory);
            } catch (Throwable e) {
               status = null;
            }

            this.document = status;
         }

         if(this.document != null) {
            this.document.markPage(page);
         }

      }

      /**
       * Registers for its download's event name right away; the page store is loaded lazily.
       */
      public IssueDownloadTracker(Issue edition) {
         super();
         this.issue = edition;
         this.issueInfo = App.getInstance().createDownloadTask(edition);
         Events.register(this.issueInfo.eventName(), this);
         this.document = null;
         this.downloadNotified = false;
      }
   }

   /**
    * Carries a null info when parsing failed, so onProgressUpdate can still free that issue's
    * pending id.
    */
   private final class ProgressResult {
      public IssueInfoCache.DocumentInfo info;
      public Issue issue;

      public ProgressResult(IssueInfoCache.DocumentInfo info, Issue issue) {
         this.info = info;
         this.issue = issue;
      }
   }

   private final class DocumentInfoUpdateTask extends AsyncTask<Issue, ProgressResult, Boolean> {
      @Override
      protected final Boolean doInBackground(Issue... editions) {
         Boolean result;
         if(editions != null && editions.length != 0) {
            result = Boolean.valueOf(false);
            // The string from getAppKey is used as the date pattern, and the one from getAppSecret
            // as the URL template whose {DATE} placeholder receives the formatted release date.
            SimpleDateFormat dateFormat = new SimpleDateFormat(ZeitApplication.getInstance2().getAppKey());
            String urlTemplate = ZeitApplication.getInstance2().getAppSecret();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Coalescing merges CDATA sections into the surrounding text nodes, so getTextContent
            // returns the text as one piece.
            factory.setCoalescing(true);

            // Each edition is fetched on its own; the result becomes true once any edition parses.
            for(int i = 0; i < editions.length; ++i) {
               Issue edition = editions[i];
               String url = urlTemplate.replace("{DATE}", dateFormat.format(edition.getReleaseDate()));
               Log.d("DocumentInfoUpdateTask", "update url " + url);
               IssueInfoCache.DocumentInfo info;

               try {
                  Document document = factory.newDocumentBuilder().parse(url);
                  NodeList titleNodes = document.getElementsByTagName("title");
                  // Only the first title element counts; without one the title stays null.
                  String title = titleNodes != null && titleNodes.getLength() > 0 ? titleNodes.item(0).getTextContent() : null;
                  NodeList teaserNodes = document.getElementsByTagName("teaser");
                  String teaser;
                  if(teaserNodes != null && teaserNodes.getLength() > 0) {
                     teaser = teaserNodes.item(0).getTextContent();
                  } else {
                     teaser = null;
                  }

                  // without a teaser, join all paragraphs instead
                  if(teaser == null || teaser.isEmpty()) {
                     // Joins every p element in document order with newlines and no trailing
                     // newline; for example, paragraphs "a" and "b" give "a\nb".
                     NodeList paragraphs = document.getElementsByTagName("p");
                     if(paragraphs != null && paragraphs.getLength() > 0) {
                        StringBuilder builder = new StringBuilder();

                        for(int j = 0; j < paragraphs.getLength(); ++j) {
                           builder.append(paragraphs.item(j).getTextContent());
                           if(j != paragraphs.getLength() - 1) {
                              builder.append("\n");
                           }
                        }

                        teaser = builder.toString();
                     }
                  }

                  info = IssueInfoCache.this.new DocumentInfo(edition.getId(), title, teaser);
                  result = Boolean.valueOf(true);
               } catch (Throwable e) {
                  Log.d("DocumentInfoUpdateTask", e.toString());
                  info = null;
               }

               this.publishProgress(new ProgressResult(info, edition));
            }
         } else {
            // Null or empty input gives null rather than false.
            result = null;
         }

         return result;
      }

      @Override
      protected final void onProgressUpdate(ProgressResult... results) {
         super.onProgressUpdate(results);
         if(results != null && results.length > 0) {
            boolean changed = false;

            for(ProgressResult result : results) {
               if(result.info != null) {
                  boolean isNew = true;
                  Iterator<DocumentInfo> iterator = IssueInfoCache.this.infos.iterator();

                  while(iterator.hasNext()) {
                     DocumentInfo existing = iterator.next();
                     if(existing.version != result.info.version) {
                        continue;
                     }

                     // An equal record means no change. Otherwise the old record for the id is
                     // dropped and the new one appended, which keeps one record per id. Because
                     // equals treats two null titles or two null descriptions as unequal, such
                     // records are replaced and counted as a change every time.
                     if(existing.equals(result.info)) {
                        isNew = false;
                     } else {
                        // The loop breaks right after the removal, so the iterator is never
                        // advanced over the changed list.
                        IssueInfoCache.this.infos.remove(existing);
                     }
                     break;
                  }

                  if(isNew) {
                     IssueInfoCache.this.infos.add(result.info);
                     changed = true;
                  }
               }
            }

            if(changed) {
               // The merged data is saved first. Observers are copied to a list so that one
               // calling addObserver or removeObserver during the callback does not change the map
               // being iterated.
               IssueInfoCache.this.save();
               synchronized(IssueInfoCache.this) {
                  ArrayList<IssueObserver> snapshot = new ArrayList<>();
                  for(IssueObserver observer : IssueInfoCache.this.observers.keySet()) {
                     snapshot.add(observer);
                  }

                  for(IssueObserver observer : snapshot) {
                     // Once anything in the batch changed, every observer hears about every
                     // result's issue, including ones that failed or were unchanged.
                     for(ProgressResult result : results) {
                        if(result.issue != null) {
                           observer.onIssueUpdated(result.issue);
                        }
                     }
                  }
               }
            }

            // Ids are freed whether or not parsing succeeded, so a later requestUpdate can retry.
            for(ProgressResult result : results) {
               if(result.issue != null) {
                  IssueInfoCache.this.pendingIds.remove(Integer.valueOf(result.issue.getId()));
               }
            }

         }
      }

      public DocumentInfoUpdateTask() {
         super();
      }
   }

   /**
    * The version field holds the issue id.
    */
   private final class DocumentInfo {
      public String title;
      public String description;
      public int version;

      @Override
      public final boolean equals(Object other) {
         boolean equal;
         if(other instanceof IssueInfoCache.DocumentInfo) {
            IssueInfoCache.DocumentInfo info = (IssueInfoCache.DocumentInfo)other;
            if(info.version != this.version) {
               equal = false;
            } else if(info.title == null && this.title == null) {
               equal = false;
            } else if(info.title != null && this.title != null && !info.title.equals(this.title)) {
               equal = false;
            } else if(info.description == null && this.description == null) {
               equal = false;
            } else if(info.description != null && this.description != null && !info.description.equals(this.description)) {
               equal = false;
            } else {
               equal = true;
            }
         } else {
            equal = false;
         }

         return equal;
      }

      /**
       * Writes a marker int 1, the id, then title and description as modified UTF, with null
       * stored as an empty string. writeUTF throws for strings longer than 65535 encoded bytes,
       * which makes the cache's save return false.
       */
      public final void save(DataOutputStream out) throws IOException {
         out.writeInt(1);
         out.writeInt(this.version);
         out.writeUTF(this.title == null ? "" : this.title);
         out.writeUTF(this.description == null ? "" : this.description);
      }

      public DocumentInfo(int version, String title, String description) {
         this.version = version;
         this.title = title;
         this.description = description;
      }

      public DocumentInfo(DataInputStream in) throws IOException {
         // record format marker written by save
         in.readInt();
         this.version = in.readInt();
         this.title = in.readUTF();
         this.description = in.readUTF();
      }
   }
}
