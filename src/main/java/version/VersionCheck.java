package version;

import app.access.AppConfig;

/**
 * Whether the remote config blocks an app version: a version below the config's minimum Android
 * version is blocked. Versions compare part by part as numbers ("1.10" is above "1.9").
 */
public final class VersionCheck {

    private final AppConfig config;

    public VersionCheck(AppConfig config) {
        this.config = config;
    }

    public boolean isBlocked(String version) {
        String minimum = config == null ? null : config.getMinAndroidAppVersion();
        // With no config or no minimum, no version is blocked; an equal version is not blocked
        // either. version must not be null.
        return minimum != null && compare(version, minimum) < 0;
    }

    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int number(String part) {
        // Only leading digits count: "3-beta" reads 3, "rc1" reads 0. A part too long for an int
        // throws.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
