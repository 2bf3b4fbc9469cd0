package com.obnomex.pdf.engine;

import android.graphics.RectF;

/** A word of a page's text index: its box on the page and where it starts in the page's text. */
public final class PdfTextRect extends RectF {

    public final String text;
    public final int textOffset;
    public final float pageWidth;
    public final float pageHeight;

    /**
     * The coordinates go to RectF unchanged; nothing orders or checks them.
     */
    public PdfTextRect(String text, int textOffset, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        this.text = text;
        this.textOffset = textOffset;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }
}
