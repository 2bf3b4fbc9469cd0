/*
 * Searches per-page JSON word indexes on a background thread and reports matches page by page to a
 * results adapter. The constructor locates the index directory and decides whether the document
 * counts as indexed. search starts a SearchThread, aborting any earlier one, and that thread calls
 * searchPage for each page in order. searchPage parses a page's index once, caches it in
 * pageTexts, and turns every case-insensitive occurrence of the query into a SearchResult carrying
 * the word rectangles it covers. When the scan ends, the thread writes the full list into the
 * adapter under the adapter's lock, but only if it is still the adapter's current task.
 */
package app.pdf.search;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;
import com.obnomex.util.FontUtils;

import de.torremex.diezeit.epaper.android.R;

import document.PdfPageSource;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PdfTextSearchProvider implements SearchProvider {
    /**
     * Directory holding one JSON file per page, named by 1-based page number.
     */
    private File indexDir;
    private boolean indexReady = false;
    /**
     * Page objects from the source; index i matches pageTexts[i] and each result's page.
     */
    private PdfPage[] pageEngines;
    /**
     * Lazily filled cache of parsed page indexes; null means not loaded yet.
     */
    private PageText[] pageTexts;
    private int minChars = 80;// # of chars in result display
    /**
     * Most recently started thread, which search and cancel abort before replacing or clearing it.
     */
    private SearchThread activeSearch = null;

    public final void cancel () {
        if (activeSearch != null) {
            activeSearch.abort();
        }
        activeSearch = null;
    }

    public final SearchHandle search (String a_query, SearchResultsAdapter a_adapter) {
        if (activeSearch != null) {
            activeSearch.abort();
        }
        activeSearch = new SearchThread(a_query, a_adapter);
        return activeSearch;
    }

    public final boolean isIndexed () {
        return indexReady;
    }

    public final ArrayList searchPage (int a_pageIdx, String a_query) {
        ArrayList results = new ArrayList();
        if (a_pageIdx < 0 || a_pageIdx >= pageTexts.length) {
            return results;
        }
        if (pageTexts[a_pageIdx] == null) {
            File indexFile = new File(indexDir, (a_pageIdx + 1) + ".json");
            PageText t = new PageText();
            try {
                String text = FontUtils.readText(indexFile);
                JSONObject indexJSON = new JSONObject(text);
                JSONArray words = indexJSON.getJSONArray("words");
                float docWidth = (float) indexJSON.getDouble("pageWidth");
                float docHeight = (float) indexJSON.getDouble("pageHeight");
                t.rects = new PdfTextRect[words.length()];
                for (
                        int a_j = 0; a_j < words.length(); a_j++) {
                    JSONObject w = words.getJSONObject(a_j);
                    // Each word's offset is its start in lowerText, and every word is followed by
                    // one space, so "big cat" gives offsets 0 and 4.
                    int start = t.lowerText.length();
                    String word = w.getString("t");
                    t.lowerText.append(word.toLowerCase());
                    t.lowerText.append(' ');
                    t.text.append(word);
                    t.text.append(' ');
                    float left = Float.parseFloat(w.getString("x1"));
                    float bottom = Float.parseFloat(w.getString("y1"));
                    float right = Float.parseFloat(w.getString("x2"));
                    float top = Float.parseFloat(w.getString("y2"));
                    // flip the y axis of the index coordinates
                    float rectHeight = docHeight - bottom;
                    // With docHeight 800, y1 100 and y2 120, this gives bottom 680 and top 700;
                    // the min and max below then store 680 as top and 700 as bottom.
                    bottom = docHeight - top;
                    top = rectHeight;
                    t.rects[a_j] = new PdfTextRect(word, start, docWidth, docHeight, left, Math.min(top, bottom), right, Math.max(top, bottom));
                }
            } catch (Throwable x) {
                // An unreadable or malformed file leaves the page with no words; that empty entry
                // is still cached, so the file is not read again.
                t.rects = new PdfTextRect[0];
                t.lowerText.setLength(0);
            }
            pageTexts[a_pageIdx] = t;
        }
        PageText text = pageTexts[a_pageIdx];
        String lowerQuery = a_query.toLowerCase();
        int matchStart = text.lowerText.indexOf(lowerQuery);// search in lowercase
        ArrayList a_rects = new ArrayList();
        // Each pass builds one result; searching again from matchStart + 1 also finds overlapping
        // matches.
        while (matchStart >= 0) {
            a_rects.clear();
            int first = -1;
            // Finds the word containing matchStart: the one just before the first word that starts
            // after it, or the last word if none does. For "big cat" and query "g c", matchStart 2
            // selects word 0.
            for (int a_i = 0; a_i < text.rects.length; a_i++) {
                PdfTextRect current = text.rects[a_i];
                if (current.textOffset > matchStart) {
                    first = a_i > 0 ? a_i - 1 : a_i;
                    break;
                }
            }
            if (first < 0) {
                first = text.rects.length - 1;
            }
            // Collects every word starting before the match end; for "g c", markE is 5, so both
            // words (offsets 0 and 4) are taken.
            int markE = matchStart + a_query.length();
            PdfTextRect currentRect = text.rects[first];
            while (currentRect.textOffset < markE) {
                a_rects.add(currentRect);
                first++;
                if (first >= text.rects.length) {
                    break;
                } else {
                    currentRect = text.rects[first];
                }
            }
            // The snippet comes from the original-case text, starting at the match and at most
            // minChars long.
            String snippet = text.text.substring(matchStart, Math.min(matchStart + minChars, text.text.length()));
            SearchResult result = new SearchResult(a_query, matchStart, snippet, pageEngines[a_pageIdx], (PdfTextRect[]) a_rects.toArray(new PdfTextRect[a_rects.size()]));
            matchStart = text.lowerText.indexOf(lowerQuery, matchStart + 1);
            results.add(result);
        }
        return results;

    }

    //init of PDFTextSearch
    public PdfTextSearchProvider (File a_indexDir, PdfPageSource a_source) {
        super();
        try {
            pageEngines = a_source.getPages();
            pageTexts = new PageText[pageEngines.length];
            // Indexes live in the wordindex subfolder; the provider counts as indexed only when
            // that directory exists and holds at least one file accepted by the JSON filter.
            indexDir = new File(a_indexDir, "wordindex");
            indexReady = indexDir.exists() && indexDir.isDirectory();
            if (indexReady) {
                indexReady = indexDir.listFiles(FileUtils.jsonFilter).length > 0;
            }
            Resources resources = PdfReaderActivity.getInstance().getResources();
            minChars = resources.getInteger(R.integer.pdfTextSearchMinCharsInResult);
        } catch (Throwable t) {
            // Any failure here, including a missing activity or resource, is logged and marks the
            // index unavailable.
            Log.e(PdfTextSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", t);
            indexReady = false;
        }
    }

    /**
     * Background scan for one query that serves as its own SearchHandle; abort only sets a flag
     * that run checks between pages, so the current page always finishes.
     */
    final class SearchThread
            extends Thread
            implements SearchHandle {
        private SearchListener listener;
        private String query;
        private boolean cancelled = false;
        private ArrayList results = new ArrayList();

        SearchThread (String a_query, SearchResultsAdapter a_adapter) {
            super();
            query = a_query;
            listener = a_adapter;
            start();
        }

        public final void abort () {
            cancelled = true;
        }

        public final void run () {
            // Pages come from the activity's current document, and searchPage is called with the
            // same index into pageTexts.
            if (PdfReaderActivity.getDocument() == null) {
                return;
            }
            PdfPage[] pages = PdfReaderActivity.getDocument().getPages();
            for (int a_i = 0; a_i < pages.length; a_i++) {
                if (cancelled) {
                    return;
                }
                // Before each page the adapter is told which page is being scanned, and after it
                // the page's results; results are also collected here for the final publication.
                if (listener != null) {
                    ((SearchResultsAdapter) listener).onPageLoaded(this, pages[a_i]);
                }
                ArrayList pageResults = searchPage(a_i, query);
                results.addAll(pageResults);
                // Results of a page that finishes after abort are kept locally but not delivered.
                if (listener != null && !cancelled) {
                    ((SearchResultsAdapter) listener).onPageResults(this, pageResults);
                }
            }
            if (listener != null && !cancelled) {
                SearchResultsAdapter adapter = (SearchResultsAdapter) listener;
                synchronized (adapter) {
                    try {
                        // publish the full result list only if this is still the adapter's current search
                        if (this == adapter.searchTask) {
                            // Replacing the list, clearing searchTask, setting searchDone and
                            // nulling pageSizes make the status row switch from scanning to the
                            // final count once the refresher runs on the main thread.
                            adapter.results.clear();
                            adapter.results.addAll(results);
                            adapter.searchTask = null;
                            adapter.searchDone = true;
                            adapter.pageSizes = null;
                            new Handler(Looper.getMainLooper()).post(adapter.refresher);
                            adapter.listView.postInvalidateDelayed(500);
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }

        public final String getQuery () {
            return query;
        }
    }

}
