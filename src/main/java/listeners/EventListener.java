package listeners;

/**
 * Receives the events that com.obnomex.events.Events dispatches; returning false removes the
 * listener from the event it was called for.
 */
public interface EventListener {

    /**
     * Return true to stay registered for this event.
     */
    boolean onEvent(Object source, String name);
}
