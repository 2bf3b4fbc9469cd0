package maths;

/**
 * Small numeric helpers of the reader.
 */
public final class MathUtil {

    /** The value t of the way from a to b, where t runs from 0 to range. */
    public static float lerp(float a, float b, float t, float range) {
        // lerp(10, 20, 5, 10) gives 15; t beyond range extrapolates past b.
        return a + (b - a) * (t / range);
    }
}
