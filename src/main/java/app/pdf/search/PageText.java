/*
 * Holds one page's indexed words as text, lowercased text and word rectangles.
 */
package app.pdf.search;

import com.obnomex.pdf.engine.PdfTextRect;

public final class PageText {
    public StringBuilder lowerText = new StringBuilder();
    public StringBuilder text = new StringBuilder();
    public PdfTextRect[] rects = null;
}
