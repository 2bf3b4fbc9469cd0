/*
 * Declares one getter that returns an element's ElementType.
 */
package app.validation;

import app.form.ElementType;

public interface TypedInfo {
    ElementType getType();
}
