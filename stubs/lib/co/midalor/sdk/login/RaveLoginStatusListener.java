// Stand-in for the sign-in service SDK: hears the session's login status changes.
package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

public interface RaveLoginStatusListener {
    enum RaveLoginStatus {
        LOGGED_IN,
        LOGGED_OUT,
        ERROR
    }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
