// Stand-in for Airship's channel (see UAirship): no push service stands behind it, so no channel
// is ever created, its id stays null and its listeners are never called.
package com.urbanairship.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AirshipChannel {
    private final List<AirshipChannelListener> listeners = new CopyOnWriteArrayList<>();

    public String getId() {
        return null;
    }

    public void addChannelListener(AirshipChannelListener listener) {
        listeners.add(listener);
    }
}
