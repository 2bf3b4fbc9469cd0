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
    public boolean accept(Issue t);

    /**
     * Gets the labels.
     * 
     * @param t
     *            the t
     * @return the labels
     */
    public String[] getLabels(Issue t);
}
