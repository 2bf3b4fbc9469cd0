/*
 * Groups one page, or two side-by-side pages, into a unit that is sized, drawn and hit-tested
 * together, and maps it to logical page indices and 1-based page numbers. A page taller than it is
 * wide takes one logical index, any other single page takes two, and a pair of tall pages takes
 * two. setHeight or setWidth sizes the member pages through PdfPage. draw paints them, shifting
 * the right page by the left page's scaled width, and getLinksAt applies the same offset when
 * hit-testing.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import pdf.media.PageMedia;

import document.PageContainer;

import app.forms.InteractiveObjectsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PdfPageSpread {

    protected PdfPage leftPage = null;
    protected PdfPage rightPage = null;
    protected Rect spreadRect = new Rect();
    protected RectF spreadRectF = new RectF();
    protected float spreadZoom = 1.0f;
    protected Rect spreadBounds = new Rect();
    protected RectF spreadBoundsF = new RectF();

    private int[] logicalPageIndices;
    private int[] logicalPageNos;
    private int[] rawPageIndices;

    protected int spreadHeight;
    protected int spreadWidth;

    /**
     * With pageIdx 4, a tall page gets indices {4} and numbers {5}, and a wide page gets {4, 5}
     * and {5, 6}; the page receives these same arrays.
     */
    public PdfPageSpread(PdfPage page, int pageIdx) {
        leftPage = page;
        if (leftPage.isLandscape()) {
            logicalPageIndices = new int[] { pageIdx };
            logicalPageNos = new int[] { pageIdx + 1 };
            rawPageIndices = new int[]{leftPage.pageIndex};
        } else {
            logicalPageIndices = new int[] { pageIdx, pageIdx + 1 };
            logicalPageNos = new int[] { pageIdx + 1, pageIdx + 2 };
            rawPageIndices = new int[]{leftPage.pageIndex};
        }
        leftPage.pageNumbers = logicalPageNos;
        leftPage.pageIndices = logicalPageIndices;
    }

    /**
     * Both pages must be taller than wide, or IllegalArgumentException is thrown; each page then
     * gets one-element arrays holding its own index and number.
     */
    public PdfPageSpread(PdfPage leftPage, PdfPage rightPage, int pageIdx) {
        if (leftPage.isPortrait() || rightPage.isPortrait()) {
            throw new IllegalArgumentException();
        }
        this.leftPage = leftPage;
        this.rightPage = rightPage;
        logicalPageIndices = new int[] { pageIdx, pageIdx + 1 };
        logicalPageNos = new int[] { pageIdx + 1, pageIdx + 2 };
        rawPageIndices = new int[]{leftPage.pageIndex, rightPage.pageIndex};
        leftPage.pageNumbers = new int[] { logicalPageNos[0] };
        rightPage.pageNumbers = new int[] { logicalPageNos[1] };
        leftPage.pageIndices = new int[] { logicalPageIndices[0] };
        rightPage.pageIndices = new int[] { logicalPageIndices[1] };
    }

    /**
     * fitPage is passed to PdfPage.draw as both lowQuality and clip, and this clip as selected;
     * interactive objects are offset by each page's scaled size and drawn after that page.
     */
    public final void draw(Canvas canvas, PdfView pdfView, boolean fitPage, boolean clip) {
        if (rightPage == null) {
            leftPage.draw(canvas, pdfView, fitPage, fitPage, clip);
            InteractiveObjectsManager.PageObjects left = InteractiveObjectsManager.getInstance().getPageObjects(leftPage.pageIndex);
            if(left != null) {
                left.offsetObjects(leftPage.scaledRect.width(), leftPage.scaledRect.height());
                left.draw(canvas);
            }
        } else {
            // restore undoes the translation that places the right page after the left page's
            // scaled width.
            canvas.save();
            leftPage.draw(canvas, pdfView, fitPage, fitPage, clip);
            InteractiveObjectsManager.PageObjects leftObjects = InteractiveObjectsManager.getInstance().getPageObjects(leftPage.pageIndex);
            if(leftObjects != null) {
                leftObjects.offsetObjects(leftPage.scaledRect.width(), leftPage.scaledRect.height());
                leftObjects.draw(canvas);
            }
            canvas.translate(leftPage.scaledRect.width(), 0);
            rightPage.draw(canvas, pdfView, fitPage, fitPage, clip);
            InteractiveObjectsManager.PageObjects rightObjects = InteractiveObjectsManager.getInstance().getPageObjects(rightPage.pageIndex);
            if(rightObjects != null) {
                rightObjects.offsetObjects(rightPage.scaledRect.width(), rightPage.scaledRect.height());
                rightObjects.draw(canvas);
            }
            canvas.restore();
        }
    }

    public final int[] getLogicalPageIndices() {
        return logicalPageIndices;
    }

    /** The logical index of the page after this spread. */
    public final int getNextIndex() {
        return logicalPageIndices[logicalPageIndices.length - 1] + 1;
    }

    public final int[] getLogicalPageNos() {
        return logicalPageNos;
    }

    public final PdfPage getLeftPage() {
        return leftPage;
    }

    public final PdfPage getRightPage() {
        return rightPage;
    }

    public final int getPageCount() {
        // Same value as getNextIndex: indices {4, 5} give 6.
        return logicalPageIndices[logicalPageIndices.length - 1] + 1;
    }

    public final int[] getRawPageIndices() {
        return rawPageIndices;
    }

    /**
     * Every page gets the same height, and the spread width is the sum of the page widths: two
     * 600x800 pages at height 1000 give 750 + 750 = 1500.
     */
    public final int setHeight(int height) {
        spreadHeight = height;

        if (rightPage == null) {
            spreadWidth = leftPage.setHeight(height);
            spreadRect.set(leftPage.pageRect);
            spreadRectF.set(leftPage.pageRectF);
        } else {
            spreadWidth = leftPage.setHeight(height) + rightPage.setHeight(height);
            spreadRect.set(0, 0, spreadWidth, spreadHeight);
            spreadRectF.set(0, 0, leftPage.pageRectF.width() + rightPage.pageRectF.width(), Math.max(leftPage.pageRectF.height(), rightPage.pageRectF.height()));
        }

        spreadRectF.width();
        spreadRectF.height();

        return spreadWidth;
    }

    public final int setWidth(int width, boolean allowHalf) {
        // When the left page is not taller than wide and allowHalf is set, the width is doubled
        // first. A pair gives each page half the width, e.g. 1500 gives 750 each and a height of
        // 1000 for 600x800 pages. An odd width loses one pixel to the shift while spreadWidth
        // keeps the full value, and the spread height is the larger page height.
        boolean landscape = leftPage.isPortrait() && allowHalf;
        if (landscape) {
            width = width + width;
        }

        if (this.rightPage == null) {
            this.spreadWidth = width;
            this.spreadHeight = leftPage.setWidth(spreadWidth);
            this.spreadRectF.set(leftPage.pageRectF);
            this.spreadRect.set(leftPage.pageRect);
        } else {
            this.spreadWidth = width;
            width = width >> 1;
            this.spreadHeight = Math.max(leftPage.setWidth(width), rightPage.setWidth(width));
            this.spreadRect.set(0, 0, spreadWidth, spreadHeight);
            this.spreadRectF.set(0, 0, leftPage.pageRectF.width() + rightPage.pageRectF.width(), Math.max(leftPage.pageRectF.height(), rightPage.pageRectF.height()));
        }

        spreadRectF.width();
        spreadRectF.height();

        return spreadHeight;
    }

    /**
     * True only when this spread's last index is below the other's first, so overlapping spreads
     * never count as before each other.
     */
    public final boolean isBefore(PdfPageSpread spread) {
        int thisEnd = logicalPageIndices[logicalPageIndices.length - 1];
        int thatStart = spread.logicalPageIndices[0];
        return thisEnd < thatStart;
    }

    @Override
    public final String toString() {
        return "PdfViewPage [mIsCustomPage=" + false + ", mLogicalPageIdx="+ Arrays.toString(logicalPageIndices) + ", mLogicalPageNo="
                + Arrays.toString(logicalPageNos) + ", mRawPageIdx=" + Arrays.toString(rawPageIndices) +"]";
    }

    /**
     * Collects links under (x, y) from the first raw page, then from the second after subtracting
     * the left page's scaled width from x. pages must be a PdfViewPageFragment, or the cast throws
     * ClassCastException. Any hits are sorted by PageMedia.AREA_ORDER.
     */
    public final ArrayList getLinksAt(PageContainer pages, float x, float y) {
        int[] indices = rawPageIndices;
        ArrayList<PageMedia.Media> returnItems = new ArrayList<PageMedia.Media>();

        List<PageMedia.Media> items = ((PdfViewPageFragment)pages).getPageLinks(indices[0] );

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PageMedia.Media item = items.get(i);
                if( item.getBounds().contains(x, y) ) {
                    returnItems.add(item);
                }
            }
        }

        items = indices.length > 1 ? ((PdfViewPageFragment)pages).getPageLinks(indices[1] ) : null; // might be a portrait

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PageMedia.Media item = items.get(i);
                if( item.getBounds().contains(x - leftPage.scaledRectF.width(), y) ) {
                    returnItems.add(item);
                }
            }
        }

        if( returnItems.isEmpty() ) {
            return returnItems;
        }

        Collections.sort(returnItems, PageMedia.AREA_ORDER);

        return returnItems;
    }
}
