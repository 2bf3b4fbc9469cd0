package torlanex;

import java.util.HashMap;
import java.util.Map;

/**
 * The background colour of a puzzle grid, sampled from a start region of the page image (rows of
 * ARGB pixels): the most frequent colour there, if it covers at least the required share. Then
 * coverage tells how much of any region has that colour, within a tolerance per channel; -1 when
 * no background colour was found or the region lies outside the image.
 */
final class CoverageProbe {

    private final int mainColor;
    private final int tolerance;
    private final boolean valid;

    CoverageProbe(int[][] image, int x, int y, int width, int height, double minMainColorCoverage, int tolerance) {
        this.tolerance = tolerance;
        Map<Integer, Integer> counts = new HashMap<>();
        int total = 0;
        // The start region is clipped to the image; parts outside it count nothing.
        for (int row = Math.max(0, y); row < Math.min(image.length, y + height); row++) {
            for (int col = Math.max(0, x); col < Math.min(image[row].length, x + width); col++) {
                counts.merge(image[row][col], 1, Integer::sum);
                total++;
            }
        }
        int best = 0;
        int bestCount = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            // On a tie the first in the HashMap's iteration wins, and that order is unspecified.
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        mainColor = best;
        // 60 of 100 pixels in one colour pass a 0.5 minimum; an empty region never passes.
        valid = total > 0 && (double) bestCount / total >= minMainColorCoverage;
    }

    private boolean matches(int color) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((color >> shift) & 0xFF) - ((mainColor >> shift) & 0xFF)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    float coverage(int[][] image, int x, int y, int width, int height) {
        // Unlike the start region, this region is not clipped: any part outside gives -1. The
        // width is checked against the first row's length.
        if (!valid || x < 0 || y < 0 || width <= 0 || height <= 0 || y + height > image.length || x + width > image[0].length) {
            return -1;
        }
        int hits = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (matches(image[row][col])) {
                    hits++;
                }
            }
        }
        // The region is at least 1 by 1 here, so there is no division by zero.
        return (float) hits / (width * height);
    }
}
