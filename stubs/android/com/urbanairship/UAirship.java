// Stand-in for Airship's SDK, which no registry here serves: no push service stands behind it,
// so the device never gets a channel and its id stays null.
package com.urbanairship;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

public final class UAirship {
    private static final UAirship instance = new UAirship();
    private final AirshipChannel channel = new AirshipChannel();
    private final PushManager pushManager = new PushManager();
    private AirshipConfigOptions airshipConfigOptions;

    public static UAirship shared() {
        return instance;
    }

    void takeOff(AirshipConfigOptions options) {
        airshipConfigOptions = options;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public AirshipChannel getChannel() {
        return channel;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
