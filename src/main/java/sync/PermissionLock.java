package sync;

/**
 * The lock that permission results are handled under.
 */
public final class PermissionLock {
    /**
     * Distinct from PermissionRegistry's lock: holding one does not exclude holders of the other.
     */
    private static final Object LOCK = new Object();

    public static Object getLock() {
        return LOCK;
    }
}
