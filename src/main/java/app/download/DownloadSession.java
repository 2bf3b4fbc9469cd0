package app.download;

/**
 * One download run for a zip. start returns false when it cannot run.
 */
public interface DownloadSession {
  public ZipDownload getZip();

  public void reset();

  public int getProgress();

  /** Progress runs from 0 to this value, as ZipDownload.scaleProgress reads it. */
  public default int getMaxProgress() {
    return 1000;
  }

  public void addObserver(SessionObserver pObs);

  public boolean start();

  public void stop();

  public void addListener(SessionListener pListener);

  public void removeListener(SessionListener pListener);
}
