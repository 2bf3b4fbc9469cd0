package autopilot;

import android.content.Context;

import com.urbanairship.AirshipConfigOptions;

/**
 * What an Airship autopilot of this app provides: its keys, loaded from the resources, and the
 * options built from them.
 */
public interface AutopilotConfig
{
    void loadKeys(Context context);

    /**
     * Builds the options from the keys loadKeys has read.
     */
    AirshipConfigOptions createAirshipConfigOptions(Context context);
}
