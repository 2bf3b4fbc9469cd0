package history;

import java.util.ArrayList;
import java.util.List;

/** The articles opened in this run of the reader, newest last. */
public final class ReadingHistory {

    /** One opened article: where it stands, its section and title, and when it was opened. */
    public static final class Entry {
        public final String page;
        public final String articleId;
        public final int articlePage;
        public final String section;
        public final String title;
        public final long openedAt;

        Entry(String page, String articleId, int articlePage, String section, String title, long openedAt) {
            this.page = page;
            this.articleId = articleId;
            this.articlePage = articlePage;
            this.section = section;
            this.title = title;
            this.openedAt = openedAt;
        }
    }

    /**
     * One history per process, created with the class.
     */
    private static final ReadingHistory INSTANCE = new ReadingHistory();

    /**
     * Grows for the whole run; nothing removes entries.
     */
    private final List<Entry> entries = new ArrayList<>();

    public static ReadingHistory getInstance() {
        return INSTANCE;
    }

    public synchronized void addArticle(String page, String articleId, int articlePage, String section, String title,
            long openedAt, Integer scrollX, Integer scrollY, Integer zoom) {
        entries.add(new Entry(page, articleId, articlePage, section, title, openedAt));
    }

    public synchronized List<Entry> getEntries() {
        // Returns a copy, so callers can iterate while articles are added.
        return new ArrayList<>(entries);
    }
}
