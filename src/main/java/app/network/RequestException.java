/*
 * Checked exception for request failures, built from a message alone or together with the causing
 * exception.
 */
package app.network;

public final class RequestException extends Exception {

    public RequestException(final String message, final Exception exception) {
        super(message, exception);
    }

    public RequestException(final String message) {
        super(message);
    }
}
