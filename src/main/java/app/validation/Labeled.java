/*
 * Declares a single getter that returns a label string.
 */
package app.validation;

public interface Labeled {
    String getLabel();
}
