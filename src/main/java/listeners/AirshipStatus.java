package listeners;

/**
 * A status change that Airship reports to an {@link AirshipListener}.
 */
public interface AirshipStatus
{
}
