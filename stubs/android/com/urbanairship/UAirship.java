// Stand-in for Airship's SDK, which no registry here serves: no push service stands behind it,
// so the device never gets a channel and its id stays null.
package com.urbanairship;

import com.urbanairship.channel.AirshipChannel;

public final class UAirship {
    private static final UAirship instance = new UAirship();
    private final AirshipChannel channel = new AirshipChannel();

    public static UAirship shared() {
        return instance;
    }

    public AirshipChannel getChannel() {
        return channel;
    }
}
