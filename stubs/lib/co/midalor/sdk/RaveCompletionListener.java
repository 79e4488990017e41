// Stand-in for the sign-in service SDK: completion of an SDK call (null when it succeeded).
package co.midalor.sdk;

public interface RaveCompletionListener {
    void onComplete(RaveException exception);
}
