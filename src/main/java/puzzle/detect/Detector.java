/*
 * One detection step: detect takes the image and the pages found so far and returns the list
 * passed on next.
 */
package puzzle.detect;

import java.util.ArrayList;

public abstract class Detector {
    public final DetectionSettings settings;

    protected Detector(DetectionSettings settings) {
        this.settings = settings;
    }

    public abstract ArrayList detect(int[][] image, ArrayList pages);
}
