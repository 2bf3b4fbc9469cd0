/*
 * Renders one PDF page to an image file for intents carrying the RENDER_PAGE action; IntentService
 * handles each intent on its worker thread, one at a time. onHandleIntent passes the extras to
 * renderPage, which reads the source path, output path, page index and target size, renders the
 * page into an ARGB_8888 bitmap and compresses it as JPEG at quality 80 into the output file. The
 * outcome is broadcast as RENDER_SUCCESS or RENDER_FAILED with the cover file path as payload. The
 * opened document stays in pdfCore between intents and is reopened only when a request names a
 * different file; onDestroy closes it and exits the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.Events;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

    /**
     * Document shared across intents; renderPage reuses it while requests keep naming the same
     * absolute path.
     */
    protected PDFCore pdfCore = null;
    protected CompressFormat compressFormat = CompressFormat.JPEG;
    protected int quality = 80;

    public PdfPageRenderService() {
        super("PageRenderService");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (pdfCore != null)
            try {
                pdfCore.close(true);
            } catch (Throwable e) {
            }
        // Ends the whole process once the document has been closed.
        System.exit(0);
    }

    /**
     * Returns true only when the bitmap was written to coverFile; a missing path, negative page
     * index or missing size returns false before any document is opened.
     */
    private boolean renderPage(final Bundle b) {
        // load the doc
        String fp = b.getString("dirPath", "");
        String coverPath = b.getString("coverFile", "");

        File inFile = null;
        if (!fp.isEmpty())
            inFile = new File(fp);

        File outFile = null;
        if (!coverPath.isEmpty())
            outFile = new File(coverPath);

        if (inFile == null || !inFile.exists() || outFile == null)
            return false;

        // get the parameters
        final int rawPageIdx = b.getInt("rawPageIndex", -1);
        if (rawPageIdx < 0)
            return false;
        final int imgWidth = b.getInt("imageWidth", -1);
        final int imgHeight = b.getInt("imageHeight", -1);
        // Aborts only when both sizes are negative; a 0 passes here but matches none of the sizing
        // branches below, so the page keeps the size it already reports.
        if (imgWidth < 0 && imgHeight < 0)
            return false;

        boolean docOpened = false;
        if (inFile.exists()) {
            // Reuse the open document when the path matches; otherwise close the old one before
            // replacing pdfCore so two documents are never held at once.
            if (pdfCore == null || !pdfCore.getPath().equals(inFile.getAbsolutePath())) {
                // (pdfCore != null) ? -> close previous
                if (pdfCore != null)
                    try {
                        pdfCore.close(false);
                    } catch (Throwable e) {
                    }

                // open again if necessary
                try {
                    String absolutePath = inFile.getAbsolutePath();
                    int maxRenderSize = PdfReader.maxRenderSize;
                    pdfCore = new PDFCore(absolutePath);
                    docOpened = pdfCore.open();
                } catch (Throwable e) {
                    // Failure to construct or open leaves docOpened false, so the request fails
                    // instead of throwing.
                    docOpened = false;
                }
            } else {
                docOpened = true;
            }
        }

        if (!docOpened)
            return false;

        // Index is zero-based, so it must stay below the page count.
        if (rawPageIdx >= pdfCore.getPageCount()) {
            return false;
        }

        PdfPage curPage = pdfCore.getPage(rawPageIdx);
        Rect pageBounds = new Rect();

        // calculate the appropriate size
        if (imgWidth < 0 && imgHeight > 0) {
            // only height specified
            curPage.setHeight(imgHeight);

        } else if (imgWidth > 0 && imgHeight < 0) {
            // only width specified
            curPage.setWidth(imgWidth);

        } else if (imgWidth > 0 && imgHeight > 0) {
            // width and height specified
            curPage.setHeight(imgHeight);
            if (curPage.getWidth() > imgWidth) {
                curPage.setWidth(imgWidth);
            }
        }

        // Bounds start at the origin, so the left and top passed to the renderer are 0 and the
        // bitmap matches the page size exactly.
        pageBounds.set(0, 0, curPage.getWidth(), curPage.getHeight());

        // render the page
        final Bitmap bmp = Bitmap.createBitmap(pageBounds.width(), pageBounds.height(), Config.ARGB_8888);
        if (bmp == null)
            return false;

        FileOutputStream os = null;
        try {
            curPage.getPage().renderToBitmap(rawPageIdx, bmp,
                    pageBounds.left, pageBounds.top,
                    pageBounds.width(), pageBounds.height(), 0, 0);
            // The output file is opened only after rendering returns without throwing.
            os = new FileOutputStream(outFile);
            // The compress result becomes the return value; the finally block still closes the
            // stream before the method returns.
            boolean res = bmp.compress(compressFormat, quality, os);
            return res;
        } catch (Throwable e) {
        } finally {
            try {
                // If rendering threw, os is still null here and the resulting exception is
                // swallowed by this catch.
                os.close();
            } catch (Throwable e) {
            }
        }

        // Reached only when rendering or writing threw.
        return false;
    }

    @Override
    protected final void onHandleIntent(final Intent workIntent) {
        // Gets data from the incoming Intent
        final Bundle data = workIntent.getExtras();
        final String dataString = workIntent.getAction();

        // Only this exact action is handled; other actions, and an intent without extras, produce
        // no broadcast.
        if (dataString.equals("com.obnomex.pdfPageRenderService.RENDER_PAGE")) {
            if (data != null) {
                final String coverFile = data.getString("coverFile", "");
                try {
                    // A false result and a thrown exception both fall through to the failure
                    // broadcast; the cover path lets listeners match the result to their request.
                    if (renderPage(data)) {
                        Events.broadcast("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverFile);
                        return;
                    }

                } catch (Throwable e) {
                }
                Events.broadcast("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverFile);
            }
        }
    }
}
