/*
 * Client type that adds disconnect and a listener setter to its base interface.
 */
package signin;

public interface SignInClient extends f3.a_2.e_2 {
    void disconnect();

    void setListener(c4.c_2 listener);
}
