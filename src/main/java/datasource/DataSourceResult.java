package datasource;

/**
 * What a data source posts with "evP4PDataSourceLoaded": the error its load ended with, or null.
 */
public class DataSourceResult {
    /**
     * Set by subclasses. It stays null when the load ended without error.
     */
    protected Throwable error;

    public Throwable getError() {
        return error;
    }
}
