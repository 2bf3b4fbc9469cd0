/*
 * Gives the Airship SDK its start-up configuration from string resources and, once the SDK is
 * ready, enables user notifications when the channel has no id yet and listens for channel
 * changes. createAirshipConfigOptions calls loadKeys first, which fills the companion fields it
 * then reads.
 */
package de.torremex.diezeit.epaper.android.airship

import android.content.Context
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.urbanairship.UAirship
import de.torremex.diezeit.epaper.android.R
import listeners.AirshipListener
import listeners.AirshipStatus
import autopilot.AutopilotConfig

class AirshipAutopilot : Autopilot(), AutopilotConfig, AirshipListener {

    companion object
    {
        @Deprecated("")
        lateinit var airshipDevKey: String
        @Deprecated("")
        lateinit var airshipDevSecret: String
        @Deprecated("")
        lateinit var airshipProdKey: String

        @Deprecated("")
        lateinit var airshipProdSecret: String
    }

    /**
     * Must run before createAirshipConfigOptions, which calls it first: it reads these lateinit
     * fields, which throw if any is still unset.
     */
    override fun loadKeys(context: Context) {
        airshipDevKey = context.resources.getString(R.string.airship_dev_key)
        airshipDevSecret = context.resources.getString(R.string.airship_dev_secret)
        airshipProdKey = context.resources.getString(R.string.airship_prod_key)
        airshipProdSecret = context.resources.getString(R.string.airship_prod_secret)
    }

    override fun createAirshipConfigOptions(context: Context): AirshipConfigOptions {
        loadKeys(context)
        val config = AirshipConfigOptions.newBuilder()

        config.setDevelopmentAppKey(airshipDevKey)
        config.setDevelopmentAppSecret(airshipDevSecret)
        config.setProductionAppKey(airshipProdKey)
        config.setProductionAppSecret(airshipProdSecret)
        // Both key pairs are set, but this flag makes the production pair the one in use.
        config.setInProduction(true)

        config.setLogLevel(3)

        return config.build()
    }

    override fun logStatus(status: AirshipStatus) {
        status.toString()
    }

    override fun onAirshipReady(airship: UAirship) {
        super.onAirshipReady(airship)

        // Notifications are switched on only while the channel has no id; with an existing id the
        // user's setting stays as it is.
        if (airship.channel.id == null) airship.pushManager.userNotificationsEnabled = true

        // register for callback to status changes
        airship.channel.addChannelListener(this)

        airship.channel.id
    }

    /**
     * Reached through the listener added in onAirshipReady; it takes no action.
     */
    override fun onChannelCreated(channelId: String) {
    }

}
