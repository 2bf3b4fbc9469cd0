/*
 * Contract for starting, cancelling and checking readiness of adapter-driven text searches.
 */
package app.pdf.search;

public interface SearchProvider {
    public void cancel();
    public SearchHandle search(String a_query, SearchResultsAdapter a_adapter);
    public boolean isIndexed();

}
