package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.p4p.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppOfflineTest {

    /**
     * Runs before any test, so the app reads the address when it starts its first load.
     */
    @BeforeClass
    public static void pointAtNoServer() {
        // A port on this machine where nothing listens: the publisher can't be reached.
        System.setProperty("publisher.url", "http://127.0.0.1:9");
    }

    @AfterClass
    public static void clear() {
        // Cleared so other test classes in the same JVM reach their own server.
        System.clearProperty("publisher.url");
    }

    @Test
    public void withoutTheServerTheLoadEndsInItsNoNetworkStatusAndSaysSo() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 30 s. Idling runs the work posted to the main thread, and the sleep
        // gives the load's background thread time to fail.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && App.getInstance().getState() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more idle lets the dialog posted after the state was set be shown.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is the load that found no network; the screen then says so.
        assertEquals(-1, App.getInstance().getState().getStatusCode());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
