/*
 * Maps integer position codes to the lowercase names start, end and center and back, and exposes
 * the ProductTypes array that IssueProduct.readFrom indexes.
 */
package app.access;

import enums.ProductTypes;

import java.util.Locale;

import parsing.InvalidValueException;

public final class StringUtils {
    public static int fromString(String name) throws InvalidValueException {
        int[] values = ProductTypes.valuesOf(3);
        int length = values.length;
        for (int i = 0; i < length; i++) {
            // The input is lowercased with Locale.ROOT, so Center finds center; a null name throws
            // NullPointerException.
            if (toName(values[i]).equals(name.toLowerCase(Locale.ROOT))) {
                return values[i];
            }
        }
        throw new InvalidValueException("Unknown HorizontalPosition value: " + name);
    }

    public static StringBuilder concat(String str2, String v) {
        return new StringBuilder().append(str2).append(v);
    }

    public static int[] _values() {
        return ProductTypes.valuesOf(10);
    }

    public static String toName(int n) {
        switch (n) {
            case 1:
                return "start";
            case 2:
                return "end";
            case 3:
                return "center";
            default:
                // throw null raises NullPointerException for any code other than 1, 2 or 3.
                throw null;
        }
    }
}
