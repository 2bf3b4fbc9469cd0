/*
 * Keeps one process-wide manager for cached zip downloads under a ".zips" directory and starts
 * queued download sessions from the head of a list. init or initFromConfig builds the instance.
 * openZip and openZipFromNames first index the cache through loadZips, then return the current
 * zip, a queued one, one reopened from its cached directory, or a new one. The queue and current
 * are read and changed under the instance's monitor. enqueue and onSessionRemoved start the next
 * head's session when the head is dropped.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.p4p.StorageManager;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
  private ConnectivityManager connectivity;

  /**
   * Root of the cache, the ".zips" subdirectory of the directory given to init; it is null in the
   * stub manager.
   */
  private File baseDir;

  /**
   * Queue of zips, null until loadZips succeeds and null again after a failed load, which openZip
   * reports by returning null.
   */
  private LinkedList<ZipDownload> zips;
  /**
   * Zip set through setCurrent; openZip returns it first when the name matches, and isIdle reports
   * idle only while it is null.
   */
  private ZipDownload current = null;

  public DownloadManager() {
    super();
  }

  public static final ExecutorService getExecutor() {
    return executor;
  }

  public static final DownloadManager getInstance() {
    return instance;
  }

  /**
   * A null active network counts as offline, as does one that is not both available and connected.
   */
  final boolean isNetworkAvailable() {
    NetworkInfo info = this.connectivity.getActiveNetworkInfo();
    return info != null && info.isAvailable() && info.isConnected();
  }

  /**
   * Returns pZip's position, appending it if absent. First, a head whose state is neither 1 nor 3
   * is dropped and the next head's session is started. Example: with [A, B] and A in state 0,
   * enqueue(C) drops A, starts B, appends C and returns 1; enqueue(B) would return 0.
   */
  final synchronized int enqueue(final ZipDownload pZip) {
    if (this.zips.size() > 0) {
      if (this.zips.getFirst().getState() != 1 &&
          this.zips.getFirst().getState() != 3) {
        this.zips.removeFirst();

        if (!this.zips.isEmpty())
          this.zips.getFirst().openSession(true).start();
      }
    }

    if (this.zips.size() > 0 && this.zips.contains(pZip))
      return this.zips.indexOf(pZip);
    else {
      int idx = zips.size();
      zips.add(pZip);
      return idx;
    }
  }

  /**
   * Drops the zip of the ended session and clears current if it was that zip. It then starts heads
   * until one start returns true, polling off each head whose start returns false: with [A, B]
   * where A fails to start, A is removed and B started.
   */
  final synchronized void onSessionRemoved(DownloadSession pSession) {
    this.zips.remove(pSession.getZip());
    if (this.current == pSession.getZip())
      this.current = null;

    boolean _continue = false;
    while (this.zips.size() > 0 && _continue == false) {
      _continue = this.zips.getFirst().openSession(true).start();
      if (!_continue)
        this.zips.pollFirst();
    }
  }

  /**
   * Lookup order: cache index (null if loadZips fails), current by name, queued zip by name, the
   * cached directory reopened and compared, then a fresh in-memory zip. On the reopen path an
   * IllegalStateException returns null, while any other error deletes the directory as broken and
   * falls through to the fresh zip.
   */
  public ZipDownload openZip(final String pName,
                             final String pEntryName,
                             final String pVersion,
                             long pRevision) {
    if (loadZips())
      return null;

    if (this.current != null && this.current.getName().equals(pName))
      return this.current;

    ZipDownload existing = findZip(pName);
    if (existing != null)
      return existing;

    File path = new File(this.baseDir, pName);
    if (path.exists())
      try {
        // drawn from cache
        return new ZipDownload(this,
                               path,
                               pEntryName,
                               pVersion,
                               pRevision);
      } catch (IllegalStateException is) {
        return null;
      } catch (Exception c) {
        // cache broken
        deleteRecursive(path);
      }

    // new
    try {
      return new ZipDownload(this,
                             this.baseDir,
                             pName,
                             pEntryName,
                             pVersion,
                             pRevision);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same lookup as openZip, but a cached directory survives only if its stored entry is one of
   * pEntryNames and its version and revision match.
   */
  public ZipDownload openZipFromNames(final String pName,
                                      final String[] pEntryNames,
                                      final String pVersion,
                                      long pRevision) {
    if (loadZips())
      return null;

    if (this.current != null && this.current.getName().equals(pName))
      return this.current;

    ZipDownload existing = findZip(pName);
    if (existing != null)
      return existing;

    File path = new File(this.baseDir, pName);
    if (path.exists())
      try {
        // drawn from cache
        return new ZipDownload(this,
                               path,
                               pEntryNames,
                               pVersion,
                               pRevision);
      } catch (IllegalStateException is) {
        return null;
      } catch (Exception c) {
        // cache broken
        deleteRecursive(path);
      }

    // new
    try {
      return new ZipDownload(this,
                             this.baseDir,
                             pName,
                             pEntryNames,
                             pVersion,
                             pRevision);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True when no manager exists or no zip is current; the read runs under the manager's monitor,
   * the same lock setCurrent holds while writing.
   */
  static public final boolean isIdle() {
    DownloadManager manager = instance;
    if (manager == null)
      return true;

    synchronized (manager) {
      return !(instance.current != null);
    }
  }

  /**
   * Returns true on failure and false on success, or when the queue exists and the directory is
   * still there. A rebuild creates a missing directory, reopens each subdirectory from its record,
   * sorts by size with the smallest first and starts the first session. A subdirectory whose
   * record can't be read is deleted. Any other exception, such as a null listing, resets the queue
   * to null.
   */
  private synchronized boolean loadZips() {
    if (this.zips != null && this.baseDir.exists())
      return false;

    this.zips = new LinkedList<ZipDownload>();

    if (!this.baseDir.exists())
      this.baseDir.mkdirs();

    try {
      File[] files = this.baseDir.listFiles();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          try {
            ZipDownload zd = new ZipDownload(this,
                                             files[i]);

            if (zd.getState() == 2)
              zips.add(zd);
          } catch (Exception e) {
            // broken zip
            deleteRecursive(files[i]);
          }
        }
      }

      Collections.sort(this.zips, new SizeComparator());

      if (zips.size() > 0)
        zips.getFirst().openSession(true).start();

      return false;
    } catch (Exception e) {
    }

    this.zips = null;
    return true;
  }

  /**
   * openSession creates a task if none exists, so the stop may act on a new one; passing null just
   * clears current.
   */
  public final synchronized void setCurrent(final ZipDownload pZip) {
    if (this.current != null)
      this.current.openSession(false).stop();

    this.current = pZip;
  }

  /**
   * Stops the current zip's session, then drains the whole queue, stopping each polled zip that
   * has a session; the queue ends empty and every error is swallowed.
   */
  public void stopAll() {
    synchronized (this) {
      ZipDownload zip = null;
      boolean available = current != null;
      if (available)
        zip = current;

      do {
        try {
          if (available) {
            zip.currentSession().stop();
            zip = null;
          }
        } catch (Throwable t) {
        }

        available = false;
        if (zips != null && !zips.isEmpty()) {
          try {
            zip = zips.pollFirst();

            if (zip.currentSession() != null)
              available = true;
            else
              zip = null;
          } catch (Throwable t) {

          }
        }
      } while (available || (zips != null && !zips.isEmpty()));
    }
  }

  /**
   * Callers run this after loadZips succeeded, so the queue is non-null here.
   */
  private synchronized ZipDownload findZip(String pName) {
    for (ZipDownload dl : this.zips) {
      if (dl.getName().equals(pName))
        return dl;
    }

    return null;
  }

  public final static int STATE_NONE = 0;

  /**
   * Single-threaded executor created when the class loads and exposed through getExecutor.
   */
  static ExecutorService executor = Executors.newSingleThreadExecutor();

  private static DownloadManager instance = null;

  /**
   * Rejects a null context or directory and drops any earlier instance. The cache is indexed
   * before the new manager is published, so the instance set here has already run loadZips.
   */
  static public final void init(Context pContext,
                                final File pBaseDir) {
    if (pContext == null)
      throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
    if (pBaseDir == null)
      throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");

    if (DownloadManager.instance != null) {
      DownloadManager.instance = null;
      System.gc();
    }

    DownloadManager manager = new DownloadManager();
    manager.connectivity = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    manager.baseDir = new File(pBaseDir, ".zips");

    // start indexing and loading of zip downloads
    manager.loadZips();

    DownloadManager.instance = manager;
  }

  /**
   * A null or read-only volume installs a stub manager that still has connectivity for
   * isNetworkAvailable; otherwise init runs on the volume's directory.
   */
  static public final void initFromConfig(Context pContext,
                                          final StorageManager.StorageVolume pConfig) {
    // check for invalid parameter config - none or not writable?
    if (pConfig == null || !pConfig.isWritable()) {
      // drop a possibly existing manager
      if (DownloadManager.instance != null) {
        DownloadManager.instance = null;
        System.gc();
      }

      // a stub manager does not download anything
      DownloadManager.instance = new StubDownloadManager();
      // we still need this service to check for connectivity
      DownloadManager.instance.connectivity = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      return;
    }

    // valid - init dm
    init(pContext, pConfig.getDirectory());
  }

  /**
   * Deletes depth first and returns whether the top directory was removed. A plain file, a missing
   * path or any thrown error gives false, and in those cases the top path is not deleted. A child
   * that can't be deleted leaves the directory non-empty, so the final delete then fails.
   */
  public static final boolean deleteRecursive(File pFile) {
    try {
      if (pFile.exists() && pFile.isDirectory()) {
        File[] files = pFile.listFiles();
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            final File ff = files[i];

            if (ff.isDirectory())
              deleteRecursive(ff);
            else
              ff.delete();
          }
        }

        return pFile.delete();
      }
    } catch (Throwable t) {
    }

    return false;
  }
}
