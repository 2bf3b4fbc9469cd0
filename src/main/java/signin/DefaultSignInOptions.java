/*
 * Field-less options object: equals holds for any two instances and hashCode is constant, so every
 * instance acts like INSTANCE.
 */
package signin;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class DefaultSignInOptions implements f3.a_2.c_2 {
    public static final DefaultSignInOptions INSTANCE = new DefaultSignInOptions();

    DefaultSignInOptions() { }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DefaultSignInOptions)) {
            return false;
        } else {
            // Each pair compared is null against null, so this branch returns true.
            return Objects.equal(null, null) && Objects.equal(null, null)
                    && Objects.equal(null, null) && Objects.equal(null, null)
                    && Objects.equal(null, null);
        }
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }
}
