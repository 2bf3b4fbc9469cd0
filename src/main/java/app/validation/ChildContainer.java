/*
 * Abstract form element that exposes a typed list of FormComponent children, supplied by
 * subclasses through getChildren.
 */
package app.validation;

import java.util.List;

public abstract class ChildContainer<C extends FormComponent> extends FormElement {
    private ChildContainer() {
        super(0);
    }

    /**
     * The argument is ignored; the superclass always receives 0 through the private constructor.
     */
    public ChildContainer(int i) {
        this();
    }

    public abstract List<C> getChildren();
}
