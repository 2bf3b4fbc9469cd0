/*
 * Renders one PDF page onto a Canvas at a display size derived from its original dimensions and a
 * zoom factor. setHeight or setWidth sizes pageRect and keeps the original aspect ratio. setZoom
 * then derives scaledRect from pageRect, and draw uses both. draw picks among a base tile, a
 * cached fit-page tile and a hi-res tile of the visible area from the view's PageImageLoader, and
 * queues renders for tiles that are missing. It then paints media annotations and the selected
 * search highlight in scaled-page coordinates.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;

import pdf.media.MediaRepository;
import pdf.media.PageMedia;
import pdf.media.PdfIcon;

import document.PdfDocument;
import document.PdfPageSource;

import app.pdf.search.SearchResultsAdapter;

import java.util.List;
import java.util.Objects;

public final class PdfPage {

    protected int pageHeight; // current page display height
    protected int pageWidth; // current page display width

    /**
     * Float twins of the display size, derived from the float value rather than the truncated int;
     * PdfPageSpread adds these float widths to build its spreadRectF.
     */
    protected float pageHeightF;
    protected float pageWidthF;

    /**
     * Null until a PdfPageSpread constructor assigns them; a single-page spread stores its own
     * arrays here, so page and spread share them.
     */
    protected int[] pageIndices;
    protected int[] pageNumbers;

    protected int pageIndex;

    /**
     * Null when built from a PdfDocument, in which case getPage asks the document for the source
     * by pageIndex on every call.
     */
    protected PdfPageSource pageSource = null;
    protected PdfDocument document;

    protected int origHeight;
    protected int origWidth;
    /**
     * Both rects always start at 0,0, so their width and height equal the display size;
     * updateRects rewrites them after each resize.
     */
    protected Rect pageRect = new Rect();
    protected RectF pageRectF = new RectF();

    protected float zoom = 1.0f;
    protected boolean fitEnabled = false;
    protected Rect scaledRect = new Rect();
    protected RectF scaledRectF = new RectF();

    protected Paint bitmapPaint = new Paint();
    protected Paint selectedPaint = new Paint();
    protected Paint annotationPaint = new Paint();

    protected Rect clipRect = new Rect();
    protected static Paint placeholderPaint = new Paint();
    static {
        placeholderPaint.setColor(Color.GRAY);
        placeholderPaint.setStyle(Paint.Style.FILL);
    }

    public PdfPage(PdfDocument pdfDocument, int pageNo, int width, int height) {
        this.pageSource = null;
        this.document = pdfDocument;
        this.pageIndex = pageNo;
        this.origWidth = width;
        this.origHeight = height;

        selectedPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }

    public PdfPage(final PdfPageSource page, int pageNo, int width, int height) {
        this.pageSource = page;
        this.pageIndex = pageNo;
        this.origWidth = width;
        this.origHeight = height;

        selectedPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }

    private void updateRects() {
        pageRectF.left = 0;
        pageRectF.top = 0;
        pageRectF.right = pageWidthF;
        pageRectF.bottom = pageHeightF;
        pageRect.left = 0;
        pageRect.top = 0;
        pageRect.right = pageWidth;
        pageRect.bottom = pageHeight;
    }

    /**
     * Fixes the height and derives the width from the original aspect ratio, e.g. original 600x800
     * at height 1000 gives 1000*600/800 = 750. The int product is formed before dividing, and an
     * origHeight of 0 throws ArithmeticException. scaledRect keeps its old size until setZoom runs
     * again.
     */
    public final int setHeight(int height) {
        this.pageWidth = (this.pageHeight = height) * origWidth / origHeight;
        this.pageHeightF = this.pageHeight;
        this.pageWidthF = this.pageHeightF * origWidth / origHeight;
        updateRects();
        return pageWidth;
    }

    /**
     * Mirror of setHeight: original 600x800 at width 750 gives 750*800/600 = 1000; an origWidth of
     * 0 throws ArithmeticException.
     */
    public final int setWidth(int width) {
        this.pageHeight = (this.pageWidth = width) * origHeight / origWidth;
        this.pageWidthF = this.pageWidth;
        this.pageHeightF = this.pageWidthF * origHeight / origWidth;
        updateRects();
        return pageHeight;
    }

    public final int getHeight() {
        return pageHeight;
    }

    public final int getWidth() {
        return pageWidth;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final int[] getPageIndices() {
        return pageIndices;
    }

    public final int[] getPageNumbers() {
        return pageNumbers;
    }

    public final PdfPageSource getPage() {
        return (pageSource == null) ? document.getSource(pageIndex) : pageSource;
    }

    public final boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * True when the original height exceeds the width; isPortrait is its exact negation, so a
     * square page counts as portrait. PdfPageSpread uses this to decide how many logical pages a
     * page covers.
     */
    public final boolean isLandscape() {
        return origHeight > origWidth;
    }

    /**
     * Zoom at or below 1 is clamped to 1, and scaledRect then copies pageRect. Above 1, each edge
     * is multiplied and floored, e.g. a 750x1000 page at zoom 1.5 gives 1125x1500. The method
     * reads pageRect as it stands, so it must follow setHeight or setWidth.
     */
    public final void setZoom(float zoom, boolean fitScale) {
        this.fitEnabled = fitScale;
        this.zoom = zoom;
        if (zoom <= 1.0f) {
            this.zoom = 1.0f;
            scaledRect.set(pageRect);
            scaledRectF.set(pageRectF);
        } else {
            scaledRectF.left = pageRectF.left*zoom;
            scaledRectF.top = pageRectF.top*zoom;
            scaledRectF.right = pageRectF.right*zoom;
            scaledRectF.bottom = pageRectF.bottom*zoom;
            scaledRect.left = (int)Math.floor(scaledRectF.left);
            scaledRect.top = (int)Math.floor(scaledRectF.top);
            scaledRect.right = (int)Math.floor(scaledRectF.right);
            scaledRect.bottom = (int)Math.floor(scaledRectF.bottom);
        }
    }

    /**
     * lowQuality picks the fit tile's sample size and enables the hi-res path; clip makes a cache
     * miss record the page in recentPages and goes to getFitPageTile; selected switches to
     * selectedPaint. Any Exception inside ends the draw with nothing logged.
     */
    public final void draw(final Canvas canvas, PdfView pdfView, boolean lowQuality, boolean clip, boolean selected) {
        try {
            PageImageLoader pageInfo = pdfView.getReaderPageInfo();
            PageImageLoader.ImageResult base = pageInfo.getTile(pageIndex, pdfView);

            // Look up the fit-page tile; when it is not cached yet, request it
            int fitWidth = pageRect.width();
            int fitHeight = pageRect.height();
            PageImageLoader.ImageResult fit;
            try {
                // The key combines page, sample size (5 for low quality, 1 otherwise) and the
                // unzoomed page size, so a resize looks up a different tile.
                fit = pageInfo.cache.get(PageImageLoader.tileKey(pageIndex, lowQuality ? 5L : 1L, fitWidth, fitHeight));
                if (fit == null) {
                    if (clip) {
                        // remember this page in one of the two alternating slots
                        int[] recentPages = pageInfo.recentPages;
                        // New pages alternate between slots 0 and 1: with {3, 7} and slot 0, page
                        // 9 gives {9, 7}, and the next new page goes to slot 1.
                        if (recentPages[0] != pageIndex && recentPages[1] != pageIndex) {
                            int slot = pageInfo.recentPageSlot;
                            recentPages[slot] = pageIndex;
                            pageInfo.recentPageSlot = slot ^ 1;
                        }
                    }
                    int sampleSize = lowQuality ? 5 : 1;
                    PageImageLoader.ImageResult request = pageInfo.new ImageResult(sampleSize, pageIndex, fitWidth, fitHeight, false, pdfView);
                    pageInfo.requestTile(request);
                }
            } catch (Throwable t) {
                Log.e("b", "requestFitPageTile", t);
                fit = null;
            }

            canvas.getClipBounds(clipRect);

            Paint selectionPaint = selected ? selectedPaint : bitmapPaint;
            // intersect narrows clipRect to the visible part of the scaled page; with no overlap,
            // annotations and highlights are skipped too.
            if( !clipRect.intersect(scaledRect) ) {
                // The requested area does not intersect the page.
                return;
            }

            PageImageLoader.ImageResult hiRes;
            // Once the hi-res tile's bounds contain the visible area, it is drawn, over a
            // stretched fit or base tile while it is only partly covered. Otherwise the stretched
            // tile is shown, and the hi-res tile is re-requested for the current clip, but not
            // while the page is dragged or flung.
            if (lowQuality && zoom > 1.0f && fitEnabled) {
                // Zoomed in: try to show a hi-res tile of the visible area
                hiRes = pageInfo.getFitPageTile(pageIndex, clip, scaledRect.width(), scaledRect.height(), clipRect, pdfView);
                if (hiRes != null && hiRes.getBounds().contains(clipRect)) {
                    if (!hiRes.covers(clipRect)) {
                        // The hi-res tile is only partly ready, draw the scaled up version below it
                        if (fit != null && fit.getBitmap() != null) {
                            fit.draw(canvas, scaledRect, selectionPaint);
                        } else if (base != null && base.getBitmap() != null) {
                            base.draw(canvas, scaledRect, selectionPaint);
                        }
                    }
                    hiRes.draw(canvas, hiRes.getBounds(), selectionPaint);
                } else {
                    if (hiRes != null && !pdfView.isDraggingPage() && !pdfView.isFlinging()) {
                        hiRes.setClip(clipRect); // set its clip region to the current one we need to cover
                        hiRes.dirty.set(false);
                        pageInfo.requestTile(hiRes);
                        pageInfo.scheduler.flush();
                    }
                    if (fit == null || fit.getBitmap() == null) {
                        if (base != null && base.getBitmap() != null) {
                            base.draw(canvas, scaledRect, selectionPaint);
                        }
                    } else {
                        fit.draw(canvas, scaledRect, selectionPaint);
                    }
                }
            } else if (zoom > 1.0f) {
                // Draw the scaled up version
                if (!lowQuality || fit == null || fit.getBitmap() == null) {
                    if (base != null && base.getBitmap() != null) {
                        base.draw(canvas, scaledRect, selectionPaint);
                    }
                } else {
                    fit.draw(canvas, scaledRect, selectionPaint);
                }
            } else if (zoom == 1.0f) {
                if (fit != null && fit.getBitmap() != null) {
                    // When the fit tile's size differs from pageRect, a tile at the current size
                    // is drawn only while its dirty flag is set and it contains the clip.
                    // Otherwise that tile is re-requested if it already holds a bitmap, and the
                    // fit tile is drawn scaled.
                    if (fit.getBounds().width() != pageRect.width() || fit.getBounds().height() != pageRect.height()) {
                        // The fit tile has another size, try a tile of the current page size
                        hiRes = pageInfo.getFitPageTile(pageIndex, clip, pageRect.width(), pageRect.height(), clipRect, pdfView);
                        if (hiRes != null && hiRes.dirty.get() && hiRes.getBounds().contains(clipRect)) {
                            hiRes.draw(canvas, hiRes.getBounds(), selectionPaint);
                        } else {
                            if (hiRes != null && hiRes.getBitmap() != null && !pdfView.isDraggingPage() && !pdfView.isFlinging()) {
                                hiRes.setClip(clipRect); // set its clip region to the current one we need to cover
                                hiRes.dirty.set(false);
                                pageInfo.requestTile(hiRes);
                                pageInfo.scheduler.flush();
                            }
                            fit.draw(canvas, pageRect, selectionPaint);
                        }
                    } else {
                        // The version we have is the same size as pageRect.
                        fit.draw(canvas, pageRect, selectionPaint);
                    }
                } else if (base != null && base.getBitmap() != null) {
                    base.draw(canvas, pageRect, selectionPaint);
                }
            }

            // Now the annotations
            final List<PageMedia.Media> items = pdfView.getItemsAt(pageIndex);

            if( items != null ) {
                annotationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                annotationPaint.setAntiAlias(true);
                annotationPaint.setStrokeWidth(0.0f);
                annotationPaint.setColor(Color.GREEN);
                annotationPaint.setAlpha(150);

                for (PageMedia.Media item : items) {
                    // Media bounds are scaled to the zoomed page, shifted by its origin and
                    // clipped to the visible area, matching the tile coordinates.
                    RectF mediaRect = item.scaleBounds(scaledRectF.width(), scaledRectF.height());
                    mediaRect.offset(scaledRectF.left, scaledRectF.top);
                    item.setClipBounds(clipRect, mediaRect);

                    PdfIcon icon = MediaRepository.getInstance().getIcon(item.getMediaType());

                    // Black-box media get a gray rectangle. Other media draw their type's icon; if
                    // there is none or it returns false, a placeholder bitmap goes at the
                    // top-left, except for article media.
                    if (item instanceof PageMedia.BlackBoxMedia) {
                        canvas.drawRect(mediaRect, placeholderPaint);
                    } else if ((icon == null || !icon.draw(canvas, mediaRect, zoom))
                            && !(item instanceof PageMedia.ArticleHtmlMedia)
                            && !(item instanceof PageMedia.ArticleMedia)) {
                        // No icon was drawn, fall back to the placeholder bitmap
                        Bitmap placeHolderBitmap = MediaRepository.getInstance().getPlaceholderBitmap();
                        if (placeHolderBitmap != null) {
                            canvas.drawBitmap(placeHolderBitmap, mediaRect.left, mediaRect.top, null);
                        }
                    }

                    // Each gallery item is registered with the view once; the lookup matches a
                    // GalleryRect's source by reference.
                    if( item instanceof PageMedia.GalleryEmbeddedMedia ) {
                        boolean found = false;
                        for(int i = 0; i < pdfView.galleryRects.size(); i++) {
                            GalleryRect inRect = pdfView.galleryRects.get(i);
                            if( inRect.getSource() == item ) {
                                found = true;
                                break;
                            }
                        }

                        if( !found ) {
                            pdfView.addGalleryRect( new GalleryRect(item, false ) );
                        }
                    }

                    // With no activity instance this throws NullPointerException, which the outer
                    // catch turns into a silent end of the draw.
                    Objects.requireNonNull(PdfReaderActivity.getInstance());
                }
            }

            Objects.requireNonNull(PdfReaderActivity.getInstance());

            // Highlight the selected search result if it is on this page.
            SearchResultsAdapter adapter = PdfReaderActivity.getPageSource();
            // Drawn only when the selected result's page is this very PdfPage object, scaled and
            // offset like the media rects.
            if(adapter != null && adapter.getSelectedResult() != null) {
                if(adapter.getSelectedResult().getPage() == this) {
                    adapter.getSelectedResult().drawHighlights(canvas, scaledRectF.width(), scaledRectF.height(), scaledRectF.left, scaledRectF.top);
                }
            }

        } catch(Exception ex) {
        }
    }
}
