package enums;

/**
 * Codes of the app's small enumerations, held as ints from 1: a code's ordinal is the code less
 * one, and values(n) lists the codes 1 to n.
 */
public final class ProductTypes {

    private ProductTypes() {
    }

    /**
     * Code 1 is ordinal 0; code 0 would give -1.
     */
    public static int ordinal(int code) {
        return code - 1;
    }

    public static int ordinalOf(int code) {
        return ordinal(code);
    }

    public static int typeOf(int code) {
        return ordinal(code);
    }

    public static int classify(int code) {
        return ordinal(code);
    }

    /**
     * values(3) gives {1, 2, 3}. A count of 0 gives an empty array, and a negative count throws.
     */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int[] valuesOf(int count) {
        return values(count);
    }
}
