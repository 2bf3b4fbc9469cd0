package pages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages of a page-by-page issue, from the PagesMap.json in its folder ({"pages": [{"page": n,
 * "width": w, "height": h}, ...]} in reading order). A page is downloaded once its file n.pdf is
 * in the folder.
 */
public final class PageStore {

    /**
     * Inner, not static, so getFile can reach the store's directory.
     */
    public final class Page {

        private final int pageNo;
        private final int order;
        public final int width;
        public final int height;
        private boolean downloaded;

        Page(int pageNo, int order, int width, int height) {
            this.pageNo = pageNo;
            this.order = order;
            this.width = width;
            this.height = height;
        }

        public int getPageNo() {
            return pageNo;
        }

        public int getOrder() {
            return order;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public File getFile() {
            return new File(directory, pageNo + ".pdf");
        }

        /** Looks for the page's file again. */
        public boolean checkDownloaded() {
            // Refreshed from the disk on each call; isDownloaded only returns the last result.
            downloaded = getFile().isFile();
            return downloaded;
        }
    }

    private final File directory;
    private final Page[] pages;

    public PageStore(File directory) throws Exception {
        this.directory = directory;
        File map = new File(directory, "PagesMap.json");
        // Throws if PagesMap.json is missing, or lacks "pages" or a page's number. Width and
        // height default to 0.
        JSONArray list = new JSONObject(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8)).getJSONArray("pages");
        pages = new Page[list.length()];
        for (int i = 0; i < pages.length; i++) {
            JSONObject page = list.getJSONObject(i);
            // Order is the position in the list, so page numbers need not follow reading order.
            pages[i] = new Page(page.getInt("page"), i, page.optInt("width"), page.optInt("height"));
            pages[i].checkDownloaded();
        }
    }

    public int getPageCount() {
        return pages.length;
    }

    /** The page at a position in reading order. */
    public Page getPageAt(int index) {
        // Throws for an index outside 0 to getPageCount() - 1.
        return pages[index];
    }

    /** The page with this number, or null. */
    public Page getPage(int pageNo) {
        // Linear search; with duplicate page numbers, the first in reading order wins.
        for (Page page : pages) {
            if (page.pageNo == pageNo) {
                return page;
            }
        }
        return null;
    }

    /** Which pages, in reading order, are downloaded. */
    public boolean[] getAvailablePages() {
        boolean[] available = new boolean[pages.length];
        for (int i = 0; i < pages.length; i++) {
            // Uses the stored flags without looking at the disk again.
            available[i] = pages[i].downloaded;
        }
        return available;
    }

    /** A page has arrived; -1 names none. */
    public void markPage(int pageNo) {
        // -1 or an unknown number finds no page and is ignored.
        Page page = getPage(pageNo);
        if (page != null) {
            page.checkDownloaded();
        }
    }
}
