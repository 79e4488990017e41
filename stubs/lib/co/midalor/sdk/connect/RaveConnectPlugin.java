// Stand-in for the sign-in service SDK: a connect plugin, registered under its key, that authenticates a user.
package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

public interface RaveConnectPlugin {
    String getKeyName();

    /** Authenticates and answers the user's credentials, or fails. */
    void connect(ConnectListener listener);

    void logOut();

    interface ConnectListener {
        void onConnected(String token, String email, String userName);

        void onFailed(RaveException exception);
    }
}
