/*
 * Manager used when no writable storage exists: stopAll does nothing and the open methods build
 * StubZipDownload objects without indexing or touching any cache directory.
 */
package app.download;

public final class StubDownloadManager extends DownloadManager {
  @Override
  public final synchronized void stopAll() {
  }

  /**
   * No lookup of current, queue or disk happens here; any construction error yields null.
   */
  @Override
  public final ZipDownload openZip(final String pName,
                                   final String pVersion,
                                   final String pUrl,
                                   long pSize) {
    try {
      return new StubZipDownload(this,
                                 pName,
                                 pVersion,
                                 pUrl,
                                 pSize);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public final ZipDownload openZipFromNames(final String pName,
                                            final String[] pEntryNames,
                                            final String pVersion,
                                            long pRevision) {
    try {
      return new StubZipDownload(this,
                                 pName,
                                 pEntryNames,
                                 pVersion,
                                 pRevision);
    } catch (Throwable t) {
      return null;
    }
  }
}
