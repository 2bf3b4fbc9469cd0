/*
 * Maps experiment types to their lowercase string values, "deferred" and "static".
 */
package app.experiment;

public enum ExperimentType {
    DEFERRED("deferred"),
    STATIC("static");

    private final String value;

    ExperimentType(String str) {
        this.value = str;
    }

    public final String getValue() {
        return this.value;
    }
}
