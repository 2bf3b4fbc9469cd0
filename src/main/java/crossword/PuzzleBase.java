/*
 * Base class that passes its detection settings straight to Detector.
 */
package crossword;

import puzzle.detect.DetectionSettings;
import puzzle.detect.Detector;

public abstract class PuzzleBase extends Detector {
    public PuzzleBase(DetectionSettings ds) {
        super(ds);
    }
}
