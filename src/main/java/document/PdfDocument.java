package document;

import android.graphics.Bitmap;

import app.pdf.search.SearchHandle;
import app.pdf.search.SearchResultsAdapter;

import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfPage;

import java.io.File;
import java.util.HashMap;

import pages.PageStore;

/**
 * A page-by-page issue: a folder with PagesMap.json and one PDF file per page as it arrives.
 * Each page is drawn from its own file, opened when first needed.
 */
public final class PdfDocument implements PdfPageSource {

    private final File directory;
    private PageStore store;
    private PdfPage[] pages;
    /**
     * Cores by reading position, opened on first use. Only close(false) empties this map.
     */
    private final HashMap<Integer, PDFCore> sources = new HashMap<>();
    /**
     * -1 until a page's core reports a selection.
     */
    private int selectedPage = -1;

    public PdfDocument(File directory) {
        this.directory = directory;
        try {
            store = new PageStore(directory);
            pages = new PdfPage[store.getPageCount()];
            for (int i = 0; i < pages.length; i++) {
                PageStore.Page page = store.getPageAt(i);
                pages[i] = new PdfPage(this, i, page.width, page.height);
            }
        } catch (Exception e) {
            store = null;
        }
    }

    public boolean isValid() {
        return store != null;
    }

    /** The number of the page shown at a position in reading order. */
    public int getSourcePageIndex(int index) {
        // Positions are in reading order. The page numbers come from the page map and can differ
        // from them.
        return store.getPageAt(index).getPageNo();
    }

    public boolean isPageLoaded(int pageNo) {
        PageStore.Page page = store.getPage(pageNo);
        return page != null && page.checkDownloaded();
    }

    /** The download service's word on which pages, in reading order, are there. */
    public void setAvailablePages(boolean[] available) {
        // Stops at the shorter of the two lengths. Pages are only marked here, never unmarked.
        for (int i = 0; i < available.length && i < store.getPageCount(); i++) {
            if (available[i]) {
                store.markPage(store.getPageAt(i).getPageNo());
            }
        }
    }

    /** Told by a page's core which page the reader selected. */
    public void onPageSelected(int pageIndex) {
        selectedPage = pageIndex;
    }

    /** The source of the page at a position, or null while its file is not there. */
    public synchronized PdfPageSource getSource(int index) {
        PDFCore core = sources.get(index);
        if (core == null) {
            PageStore.Page page = store.getPageAt(index);
            // Nothing is cached while the file is missing or fails to open, so a later call tries
            // again.
            if (!page.checkDownloaded()) {
                return null;
            }
            // Each page file gets its own core.
            core = new PDFCore(this, page.getFile());
            if (!core.open()) {
                return null;
            }
            sources.put(index, core);
        }
        return core;
    }

    @Override
    public void setCurrentPage(int pageIndex) {
        PdfPageSource source = getSource(pageIndex);
        if (source != null) {
            source.setCurrentPage(pageIndex);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public synchronized void close(boolean stayInCache) {
        // With stayInCache the closed cores stay in the map, and getSource returns them again.
        for (PDFCore core : sources.values()) {
            core.close(stayInCache);
        }
        if (!stayInCache) {
            sources.clear();
        }
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    /** The edition's folder, where the reader finds its media.json. */
    @Override
    public File getFile() {
        return directory;
    }

    @Override
    public PdfPage getPage(int index) {
        return pages[index];
    }

    @Override
    public int getPageCount() {
        return pages == null ? 0 : pages.length;
    }

    @Override
    public PdfPage[] getPages() {
        return pages;
    }

    @Override
    public String getPath() {
        return directory.getAbsolutePath();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        // Search counts as available only when the folder holds 1.json.
        return new File(directory, "1.json").isFile();
    }

    @Override
    public boolean renderToBitmap(int pageIndex, Bitmap bitmap, int x, int y, int w, int h, int flags, int pageMode) {
        // A page whose file is not there yet draws nothing and returns false.
        PdfPageSource source = getSource(pageIndex);
        return source != null && source.renderToBitmap(pageIndex, bitmap, x, y, w, h, flags, pageMode);
    }

    @Override
    public SearchHandle search(String query, SearchResultsAdapter adapter) {
        return null;
    }
}
