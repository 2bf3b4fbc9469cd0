/*
 * Builder whose factory method receives context, looper, settings, options and two callbacks; the
 * options must be a SignInOptionsStub, since they are cast to it.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

final class SignInClientBuilder extends f3.a_2.a_3 {
    @Override
    public final f3.a_2.e_2 a(Context context, Looper looper, ClientSettings settings, f3.a_2.c_2 options,
            f3.e_2.a_2 connectionCallbacks, f3.e_2.b_2 failedListener) {
        SignInOptionsStub googleSignInOptions = (SignInOptionsStub) options;
        throw null;
    }
}
