package app.access;

import java.io.DataOutputStream;

/**
 * A storable that writes nothing.
 */
public final class NoOpWriter implements DataCache.Storable {

    /**
     * Writes zero bytes, so readers of this storable get nothing back.
     */
    @Override
    public final void write(DataOutputStream out) {
        // noop
    }

}
