/*
 * Callback handed the session that changed.
 */
package app.download;

public interface SessionObserver {
  public void onSessionChanged(DownloadSession pInSession);
}
