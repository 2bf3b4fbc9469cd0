/*
 * Zip with no directory on disk: it never changes state, deletes nothing and reports no progress,
 * entries or current session. Its name is kept in zipName because the base getName reads the
 * directory, which stays null here.
 */
package app.download;

import java.io.File;

final class StubZipDownload extends ZipDownload {
  String zipName;

  @Override
  final void setState(int state) {
  }

  @Override
  public final synchronized void delete() {
  }

  /**
   * Each call returns a new inert session whose start returns false, so onSessionRemoved would
   * poll such a zip straight off the queue.
   */
  @Override
  public final synchronized DownloadSession openSession(final boolean pVisible) {
    return new DownloadSession() {
      @Override
      public final ZipDownload getZip() {
        return StubZipDownload.this;
      }

      @Override
      public final void reset() {
      }

      @Override
      public final boolean start() {
        return false;
      }

      @Override
      public final void stop() {
      }

      @Override
      public final void addListener(SessionListener listener) {
      }

      @Override
      public final void removeListener(SessionListener listener) {
      }

      @Override
      public final void addObserver(SessionObserver observer) {
      }

      @Override
      public final int getProgress() {
        return 0;
      }
    };
  }

  @Override
  public final synchronized int scaleProgress(int pMax) {
    return 0;
  }

  @Override
  public final synchronized DownloadSession currentSession() {
    return null;
  }

  @Override
  public final String getName() {
    return this.zipName;
  }

  @Override
  public final int getState() {
    return 0;
  }

  @Override
  public final File[] listEntries() {
    return new File[0];
  }

  @Override
  public final void selectEntry(int pIndex) {
  }

  /**
   * Parses the name as a number, else drops its last 12 characters first: "1234.preview.zip" gives
   * 1234, and a name that fits neither gives -1.
   */
  @Override
  public final int parseId() {
    try {
      return Integer.parseInt(this.zipName);
    } catch (Throwable t) {
      try {
        return Integer.parseInt(this.zipName.substring(0,
                                                       this.zipName.length() -
                                                       12));
      } catch (Throwable tt) {
        return -1;
      }
    }
  }

  @Override
  public final String eventName() {
    return "pdfZipEvent-" + parseId();
  }

  @Override
  public final boolean isPreview() {
    return this.zipName.endsWith(".preview.zip");
  }

  /**
   * Passing a null base path makes initSingle leave the directory and file fields unset.
   */
  StubZipDownload(final DownloadManager pMan,
                  final String pName,
                  final String pEntryName,
                  final String pVersion,
                  long pRevision) {
    super(pMan,
          null,
          pName,
          pEntryName,
          pVersion,
          pRevision);

    this.zipName = pName;
  }

  StubZipDownload(final DownloadManager pMan,
                  final String pName,
                  final String[] pEntryNames,
                  final String pVersion,
                  long pRevision) {
    super(pMan,
          null,
          pName,
          pEntryNames,
          pVersion,
          pRevision);

    this.zipName = pName;
  }
}
