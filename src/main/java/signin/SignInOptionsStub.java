/*
 * Options type that SignInClientBuilder's factory method casts its options argument to.
 */
package signin;

public final class SignInOptionsStub implements f3.a_2.c_2 {

    @Override
    public final boolean equals(Object other) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
