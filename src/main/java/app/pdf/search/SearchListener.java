package app.pdf.search;

import com.obnomex.pdf.engine.PdfPage;

import java.util.ArrayList;

/** Told, page by page, what a search finds. */
public interface SearchListener {

    /**
     * Both callbacks pass the handle, so a listener can tell which search they come from.
     */
    void onPageLoaded(SearchHandle handle, PdfPage page);

    void onPageResults(SearchHandle handle, ArrayList results);
}
