/*
 * Holds the shared API object, an ApiClientBuilder created during class initialization.
 */
package signin;

import com.google.android.gms.common.api.Scope;

public final class SignIn {
    public static final f3.a_2.a_3 API;

    static {
        API = new ApiClientBuilder();

        new SignInClientBuilder();

        new Scope("profile");
        new Scope("email");
    }
}
