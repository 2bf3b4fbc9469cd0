/*
 * Sends a "rich_media" event for URL and video media on a reader page, and leaves page numbering
 * and resort naming to subclasses. The reader activity is held weakly, so once it is gone the
 * resort falls back to an empty string. Media without a type or with an empty source produce no
 * event, and neither does any other kind of media.
 */
package tracking;

import analytics.EventTracker;

import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import pdf.media.PageMedia;

public abstract class RichMediaTracker {
    protected WeakReference<PdfReaderActivity> activityRef;

    public abstract int getPageNumber(PageMedia.Media media);

    public abstract String getResortName(PageMedia.ArticleMedia articleMedia);

    public RichMediaTracker(PdfReaderActivity pdfReaderActivity) {
        this.activityRef = new WeakReference<>(pdfReaderActivity);
    }

    public final void trackRichMedia(PageMedia.Media media, boolean z) {
        if ((media instanceof PageMedia.UrlMedia) || (media instanceof PageMedia.VideoMedia)) {
            String mediaType = media.getMediaType();
            if (mediaType == null) {
                return;
            }
            String source = media.getSource();
            if (source == null || source.length() == 0) {
                return;
            }
            int page = media.getPage();
            // The rich media id is -1 when the media has no JSON or no "rmId" key.
            int richMediaId = media.getJson() == null ? -1 : media.getJson().optInt("rmId", -1);
            int pageNumber = getPageNumber(media);
            String resort = null;
            if (this.activityRef.get() != null) {
                PdfReaderActivity pdfReaderActivity = this.activityRef.get();
                int pageIndex = media.getPageIndex();
                pdfReaderActivity.getClass();
                List<PageMedia.Media> pageMedia = PdfReaderActivity.getMediaForPage(pageIndex);
                if (pageMedia != null) {
                    // Take the resort of the first article on the page that has one
                    for (PageMedia.Media next : pageMedia) {
                        if (next instanceof PageMedia.ArticleMedia) {
                            resort = getResortName((PageMedia.ArticleMedia) next);
                            // If no article yields a non-empty resort, the value from the last
                            // article is kept, and it may be null or empty.
                            if (resort != null && resort.length() > 0) {
                                break;
                            }
                        }
                    }
                }
            }
            if (resort == null) {
                resort = "";
            }
            // The resort is sent in uppercase and the time in whole seconds. The flag is 1 when z
            // is false, and a constant 0 precedes the source.
            EventTracker.getInstance().trackEvent("rich_media", mediaType, Integer.valueOf(pageNumber), resort.toUpperCase(), Integer.valueOf(page), Long.valueOf(System.currentTimeMillis() / 1000), Integer.valueOf(!z ? 1 : 0), 0, source, Integer.valueOf(richMediaId));
        }
    }
}
