/*
 * Single-value enum whose constant carries the string value "holdout".
 */
package app.experiment;

public enum HoldoutGroup {
    HOLDOUT_GROUP;

    private final String value;

    HoldoutGroup() {
        this.value = "holdout";
    }

    public final String getValue() {
        return this.value;
    }
}
