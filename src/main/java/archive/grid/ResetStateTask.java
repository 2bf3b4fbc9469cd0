/*
 * Main-thread runnable for a finished download session; it sets the holder to TO_DOWNLOAD only if
 * the session's zip is still, by identity, the holder's download.
 */
package archive.grid;

import app.download.DownloadSession;

final class ResetStateTask implements Runnable {

    final NewspaperItemHolder holder;
    final DownloadSession session;

    ResetStateTask(final NewspaperItemHolder holder, final DownloadSession session) {
        this.holder = holder;
        this.session = session;
    }

    @Override
    public final void run() {
        if (session.getZip() == holder.download) {
            holder.setState(DownloadState.TO_DOWNLOAD);
        }
    }

}
