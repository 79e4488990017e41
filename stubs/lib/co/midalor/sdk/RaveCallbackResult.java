// Stand-in for the sign-in service SDK: how a scene ended.
package co.midalor.sdk;

public enum RaveCallbackResult {
    RESULT_SUCCESSFUL,
    RESULT_CANCELED,
    RESULT_ERROR
}
