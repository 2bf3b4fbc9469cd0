package document;

import android.graphics.Bitmap;

import app.pdf.search.SearchHandle;
import app.pdf.search.SearchProvider;
import app.pdf.search.SearchResultsAdapter;

import com.obnomex.pdf.engine.PdfPage;

import java.io.File;

/** A document the reader shows: its pages, and the drawing of a page region into a bitmap. */
public interface PdfPageSource extends SearchProvider {

    void setCurrentPage(int pageIndex);

    void cancel();

    void close(boolean stayInCache);

    File getDirectory();

    File getFile();

    PdfPage getPage(int index);

    int getPageCount();

    PdfPage[] getPages();

    String getPath();

    boolean isLocked();

    boolean isSearchable();

    /** A searchable document carries its own text index. */
    default boolean isIndexed() {
        return isSearchable();
    }


    /**
     * x, y, w and h give the region of the page drawn into the bitmap.
     */
    boolean renderToBitmap(int pageIndex, Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode);

    SearchHandle search(String query, SearchResultsAdapter adapter);
}
