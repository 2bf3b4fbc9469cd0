/*
 * Drives the search list: typing in the attached EditText starts searches through the provider,
 * the running SearchThread feeds results back page by page, and the ListView shows them plus one
 * status row. Callbacks from the search thread and calls from the UI share state through the
 * adapter's monitor, and only the handle stored in searchTask may change the results. Row count
 * changes reach the list through refresher, which is posted to the main thread. Clicking a result
 * cancels the search, records the selection and moves the reader to that page.
 */
package app.pdf.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageImageLoader;
import com.obnomex.pdf.engine.PdfPage;

import de.torremex.diezeit.epaper.android.R;

import java.util.ArrayList;

import listeners.PageEventListener;

public final class SearchResultsAdapter extends BaseAdapter implements SearchListener, AdapterView.OnItemClickListener, TextWatcher {
    /**
     * Results of the current search in page order; the status row sits at index results.size().
     */
    protected ArrayList results = new ArrayList();
    /**
     * Handle of the search whose callbacks are accepted; callbacks from other threads compare
     * unequal and are ignored.
     */
    protected SearchHandle searchTask;
    protected SearchProvider provider;
    protected EditText editText;
    protected ListView listView;
    protected SearchResult selectedResult;
    /**
     * Page numbers of the page being scanned; a non-null value means scanning is under way, and
     * the status row shows them.
     */
    protected int[] pageSizes;
    protected int minPhraseLen = 3;
    protected String scanningLabel;
    /**
     * Set once the current search has published its final list; makes the status row show the
     * match count.
     */
    protected boolean searchDone = false;

    public SearchResultsAdapter (SearchProvider a_provider) {
        super();
        provider = a_provider;
        minPhraseLen = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        scanningLabel = PdfReaderActivity.getInstance().getResources().getString(R.string.pdf_text_search_scanning_completed);
    }

    public final synchronized void afterTextChanged (final Editable s) {
        try {
            clearSelection();
            searchDone = false;
            final String query = s.toString();
            // A running search for a different query, compared ignoring case, is aborted, and its
            // scanning state is dropped right away.
            if (searchTask != null && !((PdfTextSearchProvider.SearchThread) searchTask).getQuery().equalsIgnoreCase(query)) {
                ((PdfTextSearchProvider.SearchThread) searchTask).abort();
                pageSizes = null;
            }
            // The new search starts on the UI thread. Queries shorter than minPhraseLen keep the
            // existing results and show no status row, while longer ones clear the list and
            // replace searchTask.
            PdfReaderActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run () {
                    synchronized (SearchResultsAdapter.this) {
                        itemCount = results.size();
                        if (query.length() >= minPhraseLen) {
                            itemCount = 0;
                            results.clear();
                            searchTask = provider.search(query, SearchResultsAdapter.this);
                        }
                        notifyDataSetChanged();
                    }
                }
            });
        } catch (Throwable t) {
        }
    }

    public final void cancelSearch () {
        try {
            provider.cancel();
        } catch (Throwable t) {
        }
    }

    public final void beforeTextChanged (CharSequence s, int start, int count, int after) {
    }

    public final synchronized void clearSelection () {
        selectedResult = null;
    }

    public final int getMinPhraseLen () {
        return minPhraseLen;
    }

    public final synchronized SearchResult getSelectedResult () {
        return selectedResult;
    }

    public final synchronized void onPageResults (final SearchHandle a_handle, ArrayList a_results) {
        try {
            // Callbacks from any search other than searchTask are dropped, so an aborted thread
            // cannot mix old matches into the list.
            if (a_handle != searchTask) {
                return;
            }
            results.addAll(a_results);
            // Row count changes happen on the main thread through refresher; the delayed
            // invalidate repaints the list.
            final Runnable r = refresher;
            new Handler(Looper.getMainLooper()).post(r);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {

        }
    }

    public final synchronized void onPageLoaded (final SearchHandle a_handle, PdfPage a_page) {
        try {
            if (a_handle != searchTask) {
                return;
            }
            // Marks the adapter as scanning and records the page shown in the status row.
            pageSizes = a_page.getPageNumbers();
            final Runnable r = refresher;
            new Handler(Looper.getMainLooper()).post(r);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {

        }
    }


    // Recomputes the row count; one extra row shows scanning progress or the completed count.
    protected Runnable refresher = new Runnable() {

        // Example: with 4 results and a scan in progress the count is 5, the last row being the
        // status row; with no results and neither state set, it is 0.
        public final void run () {
            itemCount = results.size();
            if (searchDone || pageSizes != null) {
                itemCount++;
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Row count reported to the ListView, changed only from code that runs on the main thread.
     */
    protected int itemCount = 0;

    public final synchronized int getCount () {
        return itemCount;
    }

    public final synchronized Object getItem (int position) {
        return null;
    }

    public final synchronized long getItemId (int position) {
        return position;
    }

    public final synchronized View getView (int position, View convertView, ViewGroup parent) {
        View userView = convertView;
        if (userView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            userView = inflater.inflate(R.layout.pdf_text_search_result_item, parent, false);
            userView.setTag(new ResultViewHolder(userView));
        }
        ResultViewHolder userViewHolder = (ResultViewHolder) userView.getTag();
        // The status row shows scanning progress while pageSizes is set and the final count
        // otherwise.
        if (position == results.size()) {// last view is scanning progress / completed ...
            if (pageSizes == null) {
                userViewHolder.showCount(results.size());
            } else {
                userViewHolder.showScanning();
            }
        } else {
            userViewHolder.bind((SearchResult) results.get(position));
        }
        return userView;
    }

    public final synchronized void attachListView (ListView a_listView) {
        listView = a_listView;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    public final synchronized void attachEditText (EditText a_editText) {
        editText = a_editText;
        if (searchTask != null) {
            // Restores a running search's query before the watcher is registered, so the restored
            // text does not start another search.
            editText.setText(((PdfTextSearchProvider.SearchThread) searchTask).getQuery());
        }
        editText.addTextChangedListener(this);
    }

    public final synchronized void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Rows without a bound result, such as a status row in a fresh holder, are ignored.
        Object tag = view.getTag();
        if (tag == null) {
            return;
        }
        final ResultViewHolder holder = (ResultViewHolder) tag;
        if (holder.result == null) {
            return;
        }
        try {
            provider.cancel();
        } catch (Throwable t) {
        }
        // Selection and navigation run on the main thread after the search is cancelled;
        // getSelectedResult then returns the clicked match.
        final Runnable r = new Runnable() {
            public final void run () {
                selectedResult = holder.result;
                PdfReaderActivity.getInstance().getOverlay().closeOverlay();
                PdfReaderActivity.getInstance().getOverlay().hideOverlay();
                PdfReaderActivity.getInstance().selectPageIdx(holder.result.getPage().getPageIndices());
                PdfReaderActivity.getInstance().scrollToPage(500);
            }
        };
        new Handler(Looper.getMainLooper()).post(r);
        parent.postInvalidateDelayed(200);
    }

    public final void onTextChanged (CharSequence s, int start, int before, int count) {
    }

    /**
     * Caches a row's views and its bound result, and receives thumbnail callbacks for the page it
     * shows.
     */
    protected final class ResultViewHolder implements PageEventListener {
        protected TextView titleView;
        protected TextView textView;
        protected ImageView thumbView;
        protected ImageView doubleThumbView;
        protected SearchResult result;

        public ResultViewHolder (View a_view) {
            titleView = (TextView) a_view.findViewById(R.id.pdfTextSearchResultTitle);
            textView = (TextView) a_view.findViewById(R.id.pdfTextSearchResultText);
            thumbView = (ImageView) a_view.findViewById(R.id.pdfTextSearchResultThumbImg);
            doubleThumbView = (ImageView) a_view.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public final void bind (SearchResult a_page) {
            result = a_page;
            // A null thumbnail clears the image; the holder is passed as the page listener for
            // later repaint callbacks.
            PageImageLoader.ImageResult thumb = PdfReaderActivity.getInstance().getPageCache().getThumbnail(a_page.getPage().getPageIndex(), this);
            ImageView thumbView = null;
            // Landscape pages use the single thumbnail view and other pages use the double one;
            // the unused view is hidden.
            if (result.getPage().isLandscape()) {
                this.thumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setVisibility(View.GONE);
                thumbView = this.thumbView;
                thumbView.setImageBitmap(thumb == null ? null : thumb.getBitmap());
            } else {
                thumbView = doubleThumbView;
                thumbView.setVisibility(View.VISIBLE);
                this.thumbView.setVisibility(View.GONE);
                doubleThumbView.setImageBitmap(thumb == null ? null : thumb.getBitmap());
            }
            titleView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            titleView.setText(PdfReaderActivity.getInstance().getOverlay().formatPageLabel(a_page.getPage().getPageNumbers()));
            textView.setText(a_page.getSnippet());
        }

        @Override
        public final void onPageRepaintRequested (PageImageLoader.ImageResult a_image) {
            // The update is posted to the main thread, where the row's views may be changed.
            final Runnable updater = new ThumbnailUpdater(this, a_image);
            new Handler(Looper.getMainLooper()).post(updater);
        }

        public final void showCount (int a_count) {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                // scanningLabel is a format string that receives the match count.
                textView.setText(String.format(scanningLabel, Integer.valueOf(a_count)));
            } catch (Throwable t) {
                // don't care
            }
        }

        public final void showScanning () {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.pdf_text_search_item_scanning);
                // Shows the label of the page currently being scanned, read from the adapter's
                // pageSizes.
                textView.setText(PdfReaderActivity.getInstance().getOverlay().formatPageLabel(pageSizes));
            } catch (Throwable t) {

            }

        }
    }

}
