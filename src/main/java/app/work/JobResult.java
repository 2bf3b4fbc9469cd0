/*
 * Outcomes of a job. CompleterResultConsumer relies on this declaration order through ordinal().
 */
package app.work;

public enum JobResult {
    SUCCESS,
    RETRY,
    FAILURE
}
