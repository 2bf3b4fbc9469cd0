/*
 * Ties a cache directory and its "_zdlinfo_" record to one ZipDownloadTask session. A zip is
 * either reopened from disk by reading the record, then compared with the requested entry, version
 * and revision and cleared on mismatch, or built in memory with only its fields set.
 * releaseSession and delete pass the ending session to the manager, which then moves its queue on.
 */
package app.download;

import com.obnomex.events.Events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * One cached zip directory with a "_zdlinfo_" record. The states used are 0 (not loaded, pack file
 * present), 1 and 2, and 3 (done, no pack file); a cached zip is cleared when its data changes.
 */
public class ZipDownload {
  private DownloadManager manager;
  /**
   * Task behind the open session; null when none is open.
   */
  ZipDownloadTask session;

  private File infoFile;

  private File packFile;
  private String entryName;
  private String[] entryNames;

  private String version;
  private long size;
  private long revision;

  private int state;

  /**
   * Set when a reopened zip differed from the request; delete then copies the pending values over
   * the stored ones.
   */
  private boolean changed = false;
  private String pendingEntry;
  private String pendingVersion;
  private long pendingRevision;

  private boolean locked = false;

  private String title = null;
  private String label = null;

  File directory;

  /**
   * Scales the session's 0..1000 progress to 0..pMax, multiplying before dividing to keep integer
   * precision: progress 250 with pMax 100 gives 25. State 0 or no session gives 0, and state 3
   * gives pMax.
   */
  public synchronized int scaleProgress(int pMax) {
    if (this.state == 0)
      return 0;
    else if (this.state == 3)
      return pMax;

    if (this.session != null)
      return (this.session.getProgress() * pMax) / 1000;
    else
      return 0;
  }

  /**
   * Aborts any session and hands it to the manager before clearing it, since the manager reads the
   * zip from the session. It then removes the directory tree, applies pending values if changed,
   * and posts "evZipDirRemoved". A zip without a directory does nothing.
   */
  public synchronized void delete() {
    if (this.directory == null)
      return;

    if (this.session != null) {
      this.session.abort();

      this.manager.onSessionRemoved(this.session);
    }

    this.session = null;

    DownloadManager.deleteRecursive(this.directory);

    // apply the pending values
    if (this.changed) {
      this.revision = this.pendingRevision;
      this.version = this.pendingVersion;
      this.entryName = this.pendingEntry;
      this.changed = false;
    }

    Events.post(this, "evZipDirRemoved");
  }

  public String eventName() {
    return "pdfZipEvent-" + parseId();
  }

  public final void setLocked(boolean pLocked) {
    this.locked = pLocked;
  }

  public final boolean isLocked() {
    return this.locked;
  }

  public final String getEntryName() {
    return this.entryName;
  }

  public final String[] getEntryNames() {
    return this.entryNames;
  }

  /**
   * Includes the pack file; per File.listFiles, the result is null if the directory is missing.
   */
  public File[] listEntries() {
    return this.directory.listFiles(new ZipEntryFilter());
  }

  /**
   * Only acts with a list of names: an index past the end is ignored and a negative one throws.
   */
  public void selectEntry(int pIndex) {
    if (this.entryNames != null) {
      if (pIndex < this.entryNames.length)
        this.entryName = this.entryNames[pIndex];
    }
  }

  public final long getSize() {
    return this.size;
  }

  /**
   * pVisible only matters when a task is created. An aborted task is replaced, and state reset to
   * 0, only if its directory is actually deleted; otherwise the aborted task is returned.
   */
  public synchronized DownloadSession openSession(boolean pVisible) {
    if (this.session == null)
      this.session = new ZipDownloadTask(this.manager,
                                         this,
                                         pVisible);

    // an aborted session is replaced once its directory has been cleared
    if (this.session.isAborted() && this.directory != null &&
        DownloadManager.deleteRecursive(this.directory)) {
      this.state = 0;
      this.session = null;

      this.session = new ZipDownloadTask(this.manager,
                                         this,
                                         pVisible);
    }

    return this.session;
  }

  public synchronized DownloadSession currentSession() {
    return this.session;
  }

  public boolean isPreview() {
    return getName().endsWith(".preview.zip");
  }

  public final File getDirectory() {
    return this.directory;
  }

  public final File getPackFile() {
    return this.packFile;
  }

  public final long getRevision() {
    return this.revision;
  }

  public String getName() {
    return this.directory.getName();
  }

  public int parseId() {
    try {
      return Integer.parseInt(getName());
    } catch (Throwable t) {
      try {
        return Integer.parseInt(getName().substring(0,
                                                    getName().length() - 12));
      } catch (Throwable tt) {
        return -1;
      }
    }
  }

  /**
   * Reads the record in the order writeInfo writes it: pack name, entry name, version, size,
   * revision. State is 3 when the pack file is gone, else 0. Read errors propagate.
   */
  ZipDownload(final DownloadManager pMan,
              final File pDirectory) throws IOException {
    super();

    this.manager = pMan;
    this.directory = pDirectory;

    this.infoFile = new File(this.directory, "_zdlinfo_");

    DataInputStream dis = new DataInputStream(new FileInputStream(this.infoFile));
    this.packFile = new File(this.directory, dis.readUTF());
    this.entryName = dis.readUTF();
    this.version = dis.readUTF();
    this.size = dis.readLong();

    this.revision = dis.readLong();
    dis.close();

    if (this.packFile.exists())
      this.state = 0;
    else
      this.state = 3;
  }

  /**
   * Any difference in entry, version or revision clears the directory and re-initialises the same
   * path with the request. Example: stored revision 4 and requested 5, with the same entry and
   * version, means the cache is wiped.
   */
  ZipDownload(final DownloadManager pMan,
              final File pBasePath,
              final String pEntryName,
              final String pVersion,
              long pRevision) throws IOException {
    this(pMan, pBasePath);

    // check if the newly introduced section deviates from the stored one
    boolean change = !this.entryName.equals(pEntryName) || !this.version.equals(pVersion);

    if (!change)
      change = this.revision != pRevision;

    this.changed = change;
    this.pendingRevision = pRevision;
    this.pendingVersion = pVersion;
    this.pendingEntry = pEntryName;

    // a changed zip is cleared and re-initialised
    if (change) {
      this.delete();

      initSingle(pBasePath.getParentFile(),
                 pBasePath.getName(),
                 pEntryName,
                 pVersion,
                 pRevision);
    }
  }

  /**
   * remove is true when the stored entry is among pEntryNames. Example: stored "b", names
   * {"a","b"} and the same version and revision keeps the zip, with entryNames left null; names
   * {"a"} clear it and set it up for the list.
   */
  ZipDownload(final DownloadManager pMan,
              final File pBasePath,
              final String[] pEntryNames,
              final String pVersion,
              long pRevision) throws IOException {
    this(pMan, pBasePath);

    // check if the newly introduced section is contained in list of sections
    // and if the existing zip is deviating from the inserted
    boolean remove = false;
    boolean change = !this.version.equals(pVersion) ||
                     this.revision != pRevision;

    for (int i = 0; i < pEntryNames.length; i++) {
      if (this.entryName.equals(pEntryNames[i])) {
        remove = true;
        break;
      }
    }

    this.changed = change || !remove;
    this.pendingRevision = pRevision;
    this.pendingVersion = pVersion;
    this.pendingEntry = null;

    if (change || !remove) {
      this.delete();

      initMulti(pBasePath.getParentFile(),
                pBasePath.getName(),
                pEntryNames,
                pVersion,
                pRevision);
    }
  }

  /**
   * Builds a fresh zip that only sets fields and neither reads nor writes any file.
   */
  ZipDownload(final DownloadManager pMan,
              final File pBasePath,
              final String pName,
              final String pEntryName,
              final String pVersion,
              long pRevision) {
    super();

    this.manager = pMan;
    initSingle(pBasePath, pName, pEntryName, pVersion, pRevision);
  }

  ZipDownload(final DownloadManager pMan,
              final File pBasePath,
              final String pName,
              final String[] pEntryNames,
              final String pVersion,
              long pRevision) {
    super();

    this.manager = pMan;
    initMulti(pBasePath, pName, pEntryNames, pVersion, pRevision);
  }

  void setState(final int pState) {
    this.state = pState;
  }

  /**
   * The manager is notified before the session is dropped because it reads the zip from the
   * session.
   */
  final synchronized void releaseSession() {
    this.manager.onSessionRemoved(this.session);
    this.session = null;
    this.state = 0;
  }

  /**
   * Resets to state 0 with one entry name; a null base path leaves the directory and file fields
   * unchanged. The pack file is named "_pack_".
   */
  final void initSingle(final File pBasePath,
                        final String pName,
                        final String pEntryName,
                        final String pVersion,
                        long pRevision) {
    this.state = 0;

    if (pBasePath != null) {
      this.directory = new File(pBasePath, pName);

      this.packFile = new File(this.directory, "_pack_");
      this.infoFile = new File(this.directory, "_zdlinfo_");
    }

    this.entryName = pEntryName;
    this.entryNames = null;

    this.version = pVersion;

    this.revision = pRevision;
  }

  final void initMulti(final File pBasePath,
                       final String pName,
                       final String[] pEntryNames,
                       final String pVersion,
                       long pRevision) {
    this.state = 0;

    if (pBasePath != null) {
      this.directory = new File(pBasePath, pName);

      this.packFile = new File(this.directory, "_pack_");
      this.infoFile = new File(this.directory, "_zdlinfo_");
    }

    this.entryName = null;
    this.entryNames = pEntryNames;

    this.version = pVersion;

    this.revision = pRevision;
  }

  @SneakyThrows
  final void writeInfo() {
    if (!this.directory.exists())
      this.directory.mkdir();

    if (this.state == 0) {
      if (!this.packFile.exists())
        this.packFile.createNewFile();
    }

    if (!this.infoFile.exists())
      this.infoFile.createNewFile();

    DataOutputStream dos = new DataOutputStream(new FileOutputStream(this.infoFile));
    dos.writeUTF(this.packFile.getName());
    dos.writeUTF(this.entryName);

    dos.writeUTF(this.version);
    dos.writeLong(this.size);

    dos.writeLong(this.revision);
    dos.close();
  }

  public int getState() {
    return this.state;
  }

  public final String getTitle() {
    return this.title;
  }

  public final void setTitle(String pTitle) {
    this.title = pTitle;
  }

  public final String getLabel() {
    return this.label;
  }

  public final void setLabel(String pLabel) {
    this.label = pLabel;
  }
}
