package app.access;

/**
 * The Interface EntryFilter.
 */
public interface EntryFilter {

    /**
     * Accept.
     * 
     * @param t
     *            the t
     * @return true, if successful
     */
    public boolean accept(Edition t);

    /**
     * Gets the labels.
     * 
     * @param t
     *            the t
     * @return the labels
     */
    public String[] getLabels(Edition t);
}
