package reactive;

/**
 * Marker interface for schedulers.
 */
public interface Scheduler {
}
