package app.access;

import java.io.DataOutputStream;

/**
 * Storable that writes nothing and has no default value.
 */
public final class NoOpWriter2 implements DataCache.Storable {
    @Override
    public final void write(DataOutputStream output) {
        // we haven't any data, so this is left unimplemented
    }

    final String getDefault() {
        return null;
    }
}
