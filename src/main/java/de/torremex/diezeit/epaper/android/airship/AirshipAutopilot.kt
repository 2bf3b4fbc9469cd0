package de.torremex.diezeit.epaper.android.airship

import android.content.Context
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.urbanairship.UAirship
import com.urbanairship.automation.s_2
import de.torremex.diezeit.epaper.android.R
import listeners.AirshipListener
import listeners.AirshipStatus
import autopilot.AutopilotConfig
import java.util.concurrent.TimeUnit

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
     * Must run before createAirshipConfig, which reads these lateinit fields and throws if any is
     * still unset.
     */
    override fun loadKeys(context: Context) {
        airshipDevKey = context.resources.getString(R.string.airship_dev_key)
        airshipDevSecret = context.resources.getString(R.string.airship_dev_secret)
        airshipProdKey = context.resources.getString(R.string.airship_prod_key)
        airshipProdSecret = context.resources.getString(R.string.airship_prod_secret)
    }

    /**
     * The returned options carry both the development and the production key and secret pair
     * loaded by loadKeys.
     */
    override fun createAirshipConfig(context: Context): AirshipConfigOptions {
        val config = AirshipConfigOptions.a_2()

        config.Q(airshipDevKey)
        de.torremex.diezeit.epaper.android.R(airshipDevSecret)
        config.V(airshipProdKey)
        config.W(airshipProdSecret)
        config.T(true)

        config.X()
        config.U()

        config.S(3)

        return config.P()
    }

    override fun logStatus(status: AirshipStatus) {
        status.toString()
    }

    /**
     * Registers this object for status callbacks only after the superclass has handled the ready
     * airship.
     */
    override fun onAirshipReady(airship: UAirship) {
        super.onAirshipReady(airship)

        if (airship.i().F() == null) airship.t().T(true)

        // register for callback to status changes
        airship.i().w(this)

        airship.t().G()

        airship.i().F()

        s_2.N().I().y(TimeUnit.SECONDS)
        s_2.N().I().l()
    }

    override fun onChannelCreated(channelId: String) {
    }

}
