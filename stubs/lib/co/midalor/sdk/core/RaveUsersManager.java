// Stand-in for the sign-in service SDK: the local session's users (current user, accounts seen, observers);
// whether an account exists is asked of the account service.
package co.midalor.sdk.core;

import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RaveUsersManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<RaveCurrentUserObserver> mObservers = new ArrayList<>();
    /** Users that signed in through a connect plugin, by email. */
    private final Map<String, RaveUser> mAccounts = new HashMap<>();
    private RaveUser mCurrent;

    public static class RaveUserChanges {
        public String displayName;
        private String mEmail;
        private Date mBirthdate;
        private boolean mBirthdateSet;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setEmail(String email) {
            mEmail = email;
        }

        public void setBirthdate(Date birthdate) {
            mBirthdate = birthdate;
            mBirthdateSet = true;
        }
    }

    public interface RaveAccountExistsListener {
        void onComplete(boolean exists, boolean hasPassword, RaveException error);
    }

    public interface RaveCurrentUserObserver {
        void userChanged(Collection<String> changedKeys);
    }

    public RaveUser getCurrent() {
        return mCurrent;
    }

    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        if (mCurrent == null) {
            complete(listener, new RaveException("No current user"));
            return;
        }
        List<String> keys = new ArrayList<>();
        if (changes.displayName != null) {
            mCurrent.mDisplayName = changes.displayName;
            keys.add("displayName");
        }
        if (changes.mEmail != null) {
            mCurrent.mEmail = changes.mEmail;
            keys.add("email");
        }
        if (changes.mBirthdateSet) {
            mCurrent.mBirthdate = changes.mBirthdate;
            keys.add("birthdate");
        }
        userChanged(keys);
        complete(listener, null);
    }

    /** Sets the current user's picture (what a picture upload ends in). */
    public void updatePictureURL(String url, RaveCompletionListener listener) {
        if (mCurrent == null) {
            complete(listener, new RaveException("No current user"));
            return;
        }
        mCurrent.mPictureURL = url;
        userChanged(Arrays.asList("pictureURL"));
        complete(listener, null);
    }

    /** The session is local: the current user is already up to date. */
    public void updateCurrent(RaveCompletionListener listener) {
        complete(listener, null);
    }

    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Asks the account service (config "BigFishSettings.General.SusiServerURL") off the main
     * thread and answers on it; a failed request answers an error.
     */
    public void checkThirdPartyAccountExists(final String email, final RaveAccountExistsListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean exists = false;
                boolean hasPassword = false;
                RaveException error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(RaveSettings.get("BigFishSettings.General.SusiServerURL") + "/susi/exists").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject().put("email", email).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    try (InputStream in = connection.getInputStream()) {
                        JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        exists = answer.getBoolean("exists");
                        hasPassword = answer.getBoolean("hasPassword");
                    }
                } catch (IOException | JSONException e) {
                    error = new RaveException("Account service unavailable: " + e.getMessage());
                }
                final boolean answerExists = exists;
                final boolean answerHasPassword = hasPassword;
                final RaveException answerError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(answerExists, answerHasPassword, answerError);
                    }
                });
            }
        }).start();
    }

    /** Starts a guest session with a new user. */
    public void loginAsGuest() {
        mCurrent = new RaveUser(UUID.randomUUID().toString().replace("-", ""), true);
        MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_IN);
    }

    /**
     * A connect plugin authenticated a user. A login makes that account's user current (creating
     * it the first time); a connect links the account to the current user instead.
     */
    public void authenticated(String email, String userName, boolean connect) {
        RaveUser user = mAccounts.get(email);
        if (connect && mCurrent != null) {
            user = mCurrent;
        } else if (user == null) {
            user = new RaveUser(UUID.randomUUID().toString().replace("-", ""), false);
        }
        user.mGuest = false;
        user.mEmail = email;
        user.mThirdPartyId = userName;
        if (user.mDisplayName == null) {
            user.mDisplayName = userName;
        }
        mAccounts.put(email, user);
        if (user == mCurrent) {
            userChanged(Arrays.asList("email", "displayName", "thirdPartyId"));
        } else {
            mCurrent = user;
            MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_IN);
        }
    }

    public void logOut() {
        mCurrent = null;
        MidaLor.loginStatusChanged(RaveLoginStatus.LOGGED_OUT);
    }

    private void userChanged(Collection<String> keys) {
        for (RaveCurrentUserObserver observer : new ArrayList<>(mObservers)) {
            observer.userChanged(keys);
        }
    }

    void complete(final RaveCompletionListener listener, final RaveException exception) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(exception);
                }
            });
        }
    }
}
