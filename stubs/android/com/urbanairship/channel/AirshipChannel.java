// Stand-in for Airship's channel (see UAirship).
package com.urbanairship.channel;

public final class AirshipChannel {

    public String getId() {
        return null;
    }
}
