package com.obnomex.p4p;

/**
 * Names and values of the publisher server's access answers.
 */
public final class Constants {

    /**
     * These strings must equal the server's answer key and values exactly.
     */
    public static final class C {
        /** The key of an access answer's status. */
        public static final String KEY_ACCESS_STATUS = "accessStatus";
        /** Access is granted. */
        public static final String ACCESS_ACTIVE = "active";
        /** Access has ended but still runs for a grace period. */
        public static final String ACCESS_GRACE = "grace";
    }
}
