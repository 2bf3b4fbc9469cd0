/*
 * Immutable holder of one required flag, fixed at construction.
 */
package app.validation;

public final class RequiredFlag {
    private final boolean required;

    public RequiredFlag(final boolean required) {
        this.required = required;
    }

    public final boolean getRequired() {
        return this.required;
    }
}
