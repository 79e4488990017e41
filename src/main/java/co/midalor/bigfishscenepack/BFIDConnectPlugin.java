/*
 * Connect plugin registered under the key "BigFish" that hands the SDK's ConnectListener a user
 * token, email and name. connect answers from the cached token when one is held. Otherwise it
 * passes the request to the Authenticator set through setAuthenticator. On success it caches the
 * result and stores the email in default SharedPreferences, where getLastUsedEmailAddress reads
 * it. logOut clears the cached identity, and the static email lookup needs a plugin to have been
 * constructed first so that sContext is set.
 */
package co.midalor.bigfishscenepack;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Patterns;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * The "BigFish" connect plugin. A login or connect through it runs the Authenticator that the
 * scene in front installed, unless a token is cached from an earlier authentication.
 */
@SuppressWarnings("deprecation")
public class BFIDConnectPlugin implements RaveConnectPlugin {
    public static final String KEY = "BigFish";
    /** Default-SharedPreferences key, also written by the sign-up scene. */
    private static final String LAST_USED_EMAIL = "LastUsedEmail";

    /**
     * Static so getLastUsedEmailAddress works without an instance; each new plugin replaces it
     * with its own application Context.
     */
    private static Context sContext;
    private Authenticator mAuthenticator;
    /**
     * Non-null makes connect skip the Authenticator; cacheToken sets only this field, so mEmail
     * and mUserName may then be null or left from an earlier authentication.
     */
    private String mToken;
    private String mEmail;
    private String mUserName;

    public interface Authenticator {
        void authenticate(ResultHandler handler);

        interface ResultHandler {
            void onFailed(String message);

            void onAuthenticated(String userToken, String email, String userName);
        }
    }

    public BFIDConnectPlugin(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before matching, since the pattern's matcher cannot take a null input.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getLastUsedEmailAddress() {
        return PreferenceManager.getDefaultSharedPreferences(sContext).getString(LAST_USED_EMAIL, null);
    }

    /** A null token makes the next login authenticate again. */
    public void cacheToken(String token) {
        mToken = token;
    }

    public boolean hasCachedToken() {
        return mToken != null;
    }

    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Override
    public String getKeyName() {
        return KEY;
    }

    @Override
    public void connect(final ConnectListener listener) {
        // A cached token wins even when no Authenticator is installed; the listener gets whatever
        // email and name are held, which may be null.
        if (mToken != null) {
            listener.onConnected(mToken, mEmail, mUserName);
        } else if (mAuthenticator == null) {
            listener.onFailed(new RaveException("No BigFish authenticator is installed"));
        } else {
            mAuthenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onFailed(String message) {
                    listener.onFailed(new RaveException(message));
                }

                @Override
                public void onAuthenticated(String userToken, String email, String userName) {
                    mToken = userToken;
                    mEmail = email;
                    mUserName = userName;
                    // The email is stored before the listener runs, so a listener that calls
                    // getLastUsedEmailAddress already sees the new value; apply updates the
                    // in-memory preferences at once and writes to disk later.
                    PreferenceManager.getDefaultSharedPreferences(sContext).edit().putString(LAST_USED_EMAIL, email).apply();
                    listener.onConnected(userToken, email, userName);
                }
            });
        }
    }

    @Override
    public void logOut() {
        mToken = null;
        mEmail = null;
        mUserName = null;
    }
}
