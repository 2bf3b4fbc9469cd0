/*
 * Callbacks receiving a session's current progress value and its completion.
 */
package app.download;

public interface SessionListener {
  public void onSessionProgress(DownloadSession pSession,
                                int pCurrent);

  public void onSessionFinished(DownloadSession pSession);
}
