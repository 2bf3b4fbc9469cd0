package parsing;

/** A value read from data that names none of the values its type knows. */
public final class InvalidValueException extends Exception {

    /**
     * Checked, so callers that parse data must handle an unknown value.
     */
    public InvalidValueException(String message) {
        super(message);
    }
}
