// Stand-in for the reader's native PDF engine (libpdf), which can't be had: under Robolectric
// this shadow answers PDFCore's native methods with Apache PDFBox (page count, page sizes, and a
// page region drawn into the Bitmap), and skips the static block that loads the library.
package pdfcore;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.PDFCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFCore.class)
public class ShadowPDFCore {
    private PDDocument document;
    private int selectedPage;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int openFile(String filename, int flag) {
        try {
            document = Loader.loadPDF(new File(filename));
            return document.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected void releaseFile() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        document = null;
    }

    @Implementation
    protected int getPageWidth(int index) {
        return Math.round(document.getPage(index).getMediaBox().getWidth());
    }

    @Implementation
    protected int getPageHeight(int index) {
        return Math.round(document.getPage(index).getMediaBox().getHeight());
    }

    @Implementation
    protected void selectPage(int index) {
        selectedPage = index;
    }

    /** Draws the page scaled to w x h; the bitmap gets the region of its own size at (x, y). */
    @Implementation
    protected boolean renderPage(int index, Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode) {
        if (document == null || index < 0 || index >= document.getNumberOfPages() || w <= 0 || h <= 0) {
            return false;
        }
        try {
            float scale = w / document.getPage(index).getMediaBox().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(index, 72f * scale);
            int width = Math.min(bitmap.getWidth(), image.getWidth() - x);
            int height = Math.min(bitmap.getHeight(), image.getHeight() - y);
            if (width <= 0 || height <= 0) {
                return false;
            }
            int[] pixels = image.getRGB(x, y, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean renderSelectedPage(Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode) {
        return renderPage(selectedPage, bitmap, x, y, w, h, flags, pageMode);
    }
}
