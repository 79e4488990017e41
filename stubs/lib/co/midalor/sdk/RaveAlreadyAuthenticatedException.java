// Stand-in for the sign-in service SDK: thrown when a sign-in scene is built for an authenticated user.
package co.midalor.sdk;

public class RaveAlreadyAuthenticatedException extends RuntimeException {
    public RaveAlreadyAuthenticatedException() {
        super("A user is already authenticated");
    }
}
