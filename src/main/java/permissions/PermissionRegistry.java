package permissions;

/** The lock that code asking for a runtime permission holds while it waits for the answer. */
public final class PermissionRegistry {

    /**
     * Every caller gets this same object.
     */
    private static final Object LOCK = new Object();

    private PermissionRegistry() {
    }

    public static Object getLock() {
        return LOCK;
    }
}
