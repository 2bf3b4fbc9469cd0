/*
 * Forwards Firebase Cloud Messaging tokens and messages to Airship's FCM integration.
 */
package de.torremex.diezeit.epaper.android.airship

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.push.fcm.AirshipFirebaseIntegration

class ZeitFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override fun onCreate() {
        super.onCreate()
        // Forwards the current token at service start only if the fetch succeeded; a failed fetch
        // is dropped, and onNewToken still delivers later tokens.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            if (task.isSuccessful) AirshipFirebaseIntegration.processNewToken(applicationContext, task.result)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Hands the message on with the application context.
        AirshipFirebaseIntegration.processMessageSync(applicationContext, message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Runs on each token rotation, so Airship keeps the newest token.
        AirshipFirebaseIntegration.processNewToken(applicationContext, token)
    }
}
