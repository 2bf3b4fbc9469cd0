package de.torremex.diezeit.epaper.android.airship

import androidx.concurrent.futures.b_2
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.PushMessage
import com.urbanairship.push.k_2

class ZeitFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override fun onCreate() {
        super.onCreate()
        // Requests the current Firebase token as soon as the service starts, rather than waiting
        // for onNewToken.
        FirebaseMessaging.getInstance().getToken().b(b_2(3))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Wraps the raw data payload in a PushMessage and hands it on with the application
        // context.
        k_2.a(PushMessage(message.data)).a(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Passes every refreshed token on with the application context so the push registration
        // stays current.
        k_2.b(applicationContext, token)
    }
}
