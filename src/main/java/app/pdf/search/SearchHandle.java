package app.pdf.search;

/** A running search, which abort stops. */
public interface SearchHandle {

    /**
     * A listener gets this handle with every callback, so it can stop the search from there.
     */
    void abort();
}
