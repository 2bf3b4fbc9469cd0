/*
 * Immutable value class that wraps a required flag and bases equality, hashing and text on that
 * flag alone.
 */
package app.validation;

public final class ValidatableInfo {
    private final boolean required;

    public ValidatableInfo(final boolean required) {
        this.required = required;
    }

    public final boolean getRequired() {
        return this.required;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        // instanceof also rejects null; two instances are equal exactly when their flags match.
        if (!(other instanceof ValidatableInfo)) return false;
        final ValidatableInfo that = (ValidatableInfo) other;
        return this.required == that.required;
    }

    @Override
    public final int hashCode() {
        // The hash is 1 for required and 0 otherwise, which keeps it consistent with equals.
        return (this.required ? 1 : 0);
    }

    @Override
    public final String toString() {
        // Example: a required instance prints ValidatableInfo(isRequired=true).
        return "ValidatableInfo(isRequired=" + this.required + ")";
    }
}
