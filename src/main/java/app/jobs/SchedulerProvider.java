/*
 * Chooses the random number generator from the Android SDK level, which is read once by reflection
 * when the nested holder class first loads.
 */
package app.jobs;

import app.platform.PlatformSupport;
import app.random.CompatRandom;
import app.random.RandomGenerator;
import app.random.RandomProvider;

public class SchedulerProvider extends PlatformSupport {

    @Override
    public final RandomGenerator createRandom() {
        Integer num = SdkIntHolder.sdkInt;
        // A null level means not running on Android or an unreadable value. For example, null or
        // 34 gives RandomProvider, while 33 gives CompatRandom.
        return (num == null || num.intValue() >= 34) ? new RandomProvider() : new CompatRandom();
    }

    // Reads Build.VERSION.SDK_INT by reflection; null when unavailable or not positive.
    private static final class SdkIntHolder {
        public static final Integer sdkInt;

        static {
            Object obj;
            try {
                // Reflection keeps this class loadable where android.os.Build is absent, and any
                // Throwable there yields null.
                obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            } catch (Throwable e) {
                obj = null;
            }
            Integer num = obj instanceof Integer ? (Integer) obj : null;
            sdkInt = (num == null || num.intValue() <= 0) ? null : num;
        }
    }
}
