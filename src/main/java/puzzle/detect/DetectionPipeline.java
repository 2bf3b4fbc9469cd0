/*
 * Runs a chain of Detector objects over an int grid, and rebuilds page lists from JSON. detectAll
 * starts from an empty list and feeds each detector's result into the next, so detector order
 * matters. parsePages makes a PlainPage or a PuzzleGrid from each entry's type.
 */
package puzzle.detect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import crossword.PuzzleGrid;

public final class DetectionPipeline {
    protected Detector[] 检测器;

    public DetectionPipeline(Detector... detectors) {
        this.检测器 = detectors;
    }

    // Each detector receives the list produced by the previous one.
    public final ArrayList detectAll(int[][] grid) {
        // Only a null array is rejected; an empty one returns the empty starting list.
        if (检测器 == null) {
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        }
        ArrayList pages = new ArrayList();
        for (int i = 0; i < 检测器.length; i++) {
            pages = 检测器[i].detect(grid, pages);
        }
        return pages;
    }

    public static ArrayList parsePages(JSONArray arr) {
        try {
            JSONObject obj;
            ArrayList pages = new ArrayList();
            for (int i = 0; i < arr.length(); i++) {
                obj = arr.getJSONObject(i);
                // A missing type is read as BOX. Any failure discards the pages already parsed and
                // yields an empty list.
                switch (obj.optString("type", "").equals("CROSSWORD") ? BasePage.PageType.CROSSWORD : BasePage.PageType.BOX) {
                    case BOX:
                        pages.add(new PlainPage(obj));
                        break;
                    default:
                        pages.add(new PuzzleGrid(obj));
                        break;
                }
            }
            return pages;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }
}
