/*
 * Supplies default tuning values for detection as a JSON object, which detectors receive through
 * their settings field. The fractions are doubles widened from float literals, so they carry float
 * rounding (0.7f widens to about 0.69999999). The tolerances and scan point counts are integers.
 */
package puzzle.detect;

import org.json.JSONObject;

public final class DetectionSettings extends JSONObject {
    /**
     * Outside this package, instances come only from createDefault.
     */
    protected DetectionSettings() {
    }

    public static DetectionSettings createDefault() {
        try {
            DetectionSettings settings = new DetectionSettings();
            settings.put("minBoxWidth", (double)0.01f);
            settings.put("scanRadius", (double)0.05f);
            settings.put("startCellMinBgMainColorCoverage", (double)0.15f);
            settings.put("startCellMinBgColorTotalCoverage", (double)0.7f);
            settings.put("startCellMinStepBgCoverage", (double)0.9f);
            settings.put("startCellMinTotalBgCoverage", (double)0.98f);
            settings.put("startCellMainBgColorTolerance", 50);
            settings.put("nextCellMinBgMainColorCoverage", (double)0.15f);
            settings.put("nextCellMinBgColorTotalCoverage", (double)0.7f);
            settings.put("nextCellMinStepBgCoverage", (double)0.8f);
            settings.put("nextCellMinTotalBgCoverage", (double)0.9f);
            settings.put("nextCellMainBgColorTolerance", 50);
            settings.put("numScanPointsHorizontal", 30);
            settings.put("numScanPointsVertical", 40);
            settings.put("divide", 10);
            return settings;
        } catch (Throwable ignored) {
        }
        // Null is returned if any put fails.
        return null;
    }
}
