/*
 * Cell states; NewspaperItemHolder.setState maps each one to which overlay, icon and progress
 * views are visible.
 */
package archive.grid;

public enum DownloadState {
    TO_BUY,
    TO_DOWNLOAD,
    DOWNLOADING,
    DOWNLOADED,
    FULLY_DOWNLOADED,
    TO_UPDATE,
    TO_DELETE
}
