package listeners;

import com.urbanairship.channel.AirshipChannelListener;

/**
 * Airship callbacks: the channel's creation and its status changes.
 */
public interface AirshipListener extends AirshipChannelListener
{
    /**
     * Called for each status change Airship reports, beside the channel callbacks.
     */
    void logStatus(AirshipStatus status);
}
