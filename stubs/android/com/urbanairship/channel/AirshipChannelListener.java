// Stand-in for Airship's channel listener (see UAirship).
package com.urbanairship.channel;

public interface AirshipChannelListener {
    void onChannelCreated(String channelId);
}
