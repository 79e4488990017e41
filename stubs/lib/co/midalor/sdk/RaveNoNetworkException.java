// Stand-in for the sign-in service SDK: the network is not available.
package co.midalor.sdk;

public class RaveNoNetworkException extends RaveException {
    public RaveNoNetworkException() {
        super("No network connection");
    }
}
