/*
 * Holds one query match on a page, with its snippet and the word rectangles it covers, and paints
 * the matched span over a rendered page. Rectangles are stored in page coordinates and are scaled
 * to the drawn size at paint time.
 */
package app.pdf.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfTextRect;

import de.torremex.diezeit.epaper.android.R;

public final class SearchResult {

    /**
     * Created on the first draw and shared by all results.
     */
    private static Paint highlightPaint;
    public final void drawHighlights (Canvas a_canvas, float a_width, float a_height, float a_xOffset, float a_yOffset) {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(R.color.pdf_text_search_result_marked_text));
        }
        int markOffStart = matchStart;
        int markOffEnd = matchStart + query.length();
        for (int a_i = 0; a_i < rects.length; a_i++) {
            PdfTextRect currentRect = rects[a_i];
            Paint a_paint = highlightPaint;
            int start = 0;
            int end = 0;
            // Trims partial words: for word "hello" at offset 10 and a match at 12 of length 2,
            // start is 2 and end is 4, so the first two characters and the last one are left
            // unpainted.
            if ((currentRect.textOffset) < (markOffStart)) {
                start = markOffStart - currentRect.textOffset;
            }
            if ((currentRect.textOffset + currentRect.text.length()) > (markOffEnd)) {
                end = markOffEnd - currentRect.textOffset;
            } else {
                end = currentRect.text.length();
            }
            // The scale fits the whole page into the target size while keeping its aspect: a
            // 600x800 page drawn in 300x300 gives ratios 2 and 2.67, so the scale is 0.375.
            float ratioH = currentRect.pageHeight / a_height;
            float ratioW = currentRect.pageWidth / a_width;
            float rectScale = 1f / Math.max(ratioH, ratioW);
            float left = a_xOffset + currentRect.left * rectScale;
            float top = a_yOffset + currentRect.top * rectScale;
            float right = left + currentRect.width() * rectScale;
            float bottom = a_yOffset + currentRect.top * rectScale + currentRect.height() * rectScale;
            // Uses an average character width, so partial highlights are only approximate for
            // proportional fonts.
            float singleCharWidth = (right - left) / currentRect.text.length();
            if (start > 0 && start < currentRect.text.length()) {
                left = left + start * singleCharWidth;
            }
            if (end < currentRect.text.length() && end > start) {
                right = right + (end - currentRect.text.length()) * singleCharWidth;
            }
            a_canvas.drawRect(left, top, right, bottom, a_paint);
        }
    }

    private String query;
    private int matchStart;
    private String snippet;
    private PdfPage page;
    private PdfTextRect[] rects;

    public SearchResult (String a_query, int a_matchStart, String a_snippet, PdfPage a_page, PdfTextRect[] a_rects) {
        super();
        query = a_query;
        matchStart = a_matchStart;
        snippet = a_snippet;
        page = a_page;
        rects = a_rects;
    }

    public final PdfPage getPage () {
        return page;
    }

    public final String getSnippet () {
        return snippet;
    }


}
