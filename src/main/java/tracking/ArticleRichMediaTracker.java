/*
 * Supplies the page number and resort name that RichMediaTracker needs for article-based readers.
 * The page comes from the activity's current page when that is positive, else from the article
 * JSON "page" value when positive, else -1. The resort is the first non-empty value among several
 * lookups and getters, tried in a fixed order.
 */
package tracking;

import com.obnomex.pdf.PdfReaderActivity;

import pdf.media.PageMedia;

public final class ArticleRichMediaTracker extends RichMediaTracker {
    public ArticleRichMediaTracker(PdfReaderActivity pdfReaderActivity) {
        super(pdfReaderActivity);
    }

    @Override // tracking.RichMediaTracker
    public final int getPageNumber(PageMedia.Media media) {
        if (this.activityRef.get() != null && this.activityRef.get().getCurrentPageNumber() > 0) {
            return this.activityRef.get().getCurrentPageNumber();
        }
        if (media instanceof PageMedia.ArticleMedia) {
            // A missing key defaults to -1, and a page of 0 is also treated as no page.
            int articlePage = ((PageMedia.ArticleMedia) media).getJson().optInt("page", -1);
            if (articlePage > 0) {
                return articlePage;
            }
            return -1;
        }
        return -1;
    }

    @Override // tracking.RichMediaTracker
    public final String getResortName(PageMedia.ArticleMedia articleMedia) {
        String trackingResort = articleMedia.lookup("resortTracking");
        if (trackingResort != null && trackingResort.length() > 0) {
            return trackingResort;
        }
        String primaryResort = articleMedia.getResort();
        if (primaryResort != null && primaryResort.length() > 0) {
            return primaryResort;
        }
        String resort = articleMedia.lookup("resort");
        if (resort != null && resort.length() > 0) {
            return resort;
        }
        String subheadline = articleMedia.lookup("subheadline");
        if (subheadline != null && subheadline.length() > 0) {
            return subheadline;
        }
        String ressort = articleMedia.lookup("ressort");
        if (ressort != null && ressort.length() > 0) {
            return ressort;
        }
        String secondaryResort = articleMedia.getRubric();
        if (secondaryResort != null && secondaryResort.length() > 0) {
            return secondaryResort;
        }
        String fallbackResort = articleMedia.getBook();
        if (fallbackResort != null && fallbackResort.length() > 0) {
            return fallbackResort;
        }
        // The last fallback is returned as is and may be null or empty; trackRichMedia then moves
        // on to the next article.
        return articleMedia.lookup("category");
    }
}
