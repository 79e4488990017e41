// Stand-in for the sign-in service SDK: the user canceled a sign-in.
package co.midalor.sdk;

public class RaveCanceledException extends RaveException {
    public RaveCanceledException() {
        super("Canceled");
    }
}
