// Stand-in for a phone's memory card, which the host (Robolectric) has none of: the app's external
// files and cache directories are the phone's own plus a second volume, mounted and with room (its
// StatFs registered), in target/memory-card: apart from the phone's
// storage, so that it is mounted or not on its own. A test names it in @Config(shadows = ...); the
// card counts as taken out only after the test's own call setMounted(false).
package device;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowMemoryCard extends ShadowContextImpl {
    private static boolean mounted = true;

    public static void setMounted(boolean isMounted) {
        mounted = isMounted;
    }

    @Resetter
    public static void reset() {
        mounted = true;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        return new File[] {getExternalFilesDir(type), card("files" + (type == null ? "" : "/" + type))};
    }

    @Implementation
    protected File[] getExternalCacheDirs() {
        File phone = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/cache");
        phone.mkdirs();
        return new File[] {phone, card("cache")};
    }

    // The app's folder on the card, as the platform names it; the card answers as mounted or not.
    private static File card(String folder) {
        File card = new File("target", "memory-card").getAbsoluteFile();
        File dir = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/" + folder);
        dir.mkdirs();
        // Only the state changes when unmounted: the folder still comes back, where Android may
        // give null for an unavailable volume.
        ShadowEnvironment.setExternalStorageState(dir, mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        ShadowStatFs.registerStats(dir, 200000, 150000, 150000);
        return dir;
    }
}
