/*
 * Checks that a push message received by the messaging service posts a notification with the
 * message text, and that tapping it opens the home screen marked as push-started. The service
 * keeps a static map of foreground screens, so the test empties it first; otherwise the service
 * would see a screen in front. Both messages are looked up under the same notification id, so the
 * second one can only pass by replacing the first.
 */
package de.torremex.diezeit.epaper.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensTheApp() throws Exception {
        // No screen of the app is in front (earlier tests in this JVM leave theirs marked so).
        java.lang.reflect.Field screens = GCMIntentService.class.getDeclaredField("foregroundActivities");
        // The field is private and static, so it is made accessible and read with a null instance.
        screens.setAccessible(true);
        ((java.util.Map<?, ?>) screens.get(null)).clear();
        // Building through Robolectric runs the service's onCreate before a message arrives, as
        // the system would.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "Die neue Ausgabe ist da")));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(124);
        assertEquals("Die neue Ausgabe ist da", shadowOf(notification).getContentText().toString());
        // The shadow hands back the intent the PendingIntent wraps, so its target and extras can
        // be checked without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The default of false makes a missing extra fail the test rather than pass it.
        assertTrue(open.getBooleanExtra("extraIsPushOriginatedIntent", false));

        // The next message replaces it, and its notification opens with that message.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("message", "Ihr Abonnement endet bald")));
        // Reading id 124 again, not a new id, shows the second message replaced the first
        // notification instead of adding one.
        open = shadowOf(shadowOf(manager).getNotification(124).contentIntent).getSavedIntent();
        assertEquals("Ihr Abonnement endet bald", open.getStringExtra("extraNotificationDisplayedMessage"));
    }
}
