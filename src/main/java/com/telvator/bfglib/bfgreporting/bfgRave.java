/*
 * Wraps the Rave SDK and its scene pack for the library. It builds the SDK configuration from
 * library settings, starts the SDK, shows the sign-in and profile scenes, and turns SDK login
 * events into calls on a single delegate. One shared instance, which is the bfgRaveInternal
 * subclass, is registered as the SDK login listener, so status changes pass through
 * onLoginStatusChanged. That method keeps an ordered list of recent user ids, trimmed to ten on
 * each append and stored in private shared preferences by background tasks. Flags for cross-app
 * login, manual logout and open scenes carry state from a request to the SDK callback that answers
 * it.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements the SDK login listener so that the shared instance can be handed to
 * MidaLor.setLoginListener; the object actually handed out is a bfgRaveInternal.
 */
public class bfgRave implements RaveLoginStatusListener {
    private static final String TAG = "bfgRave";
    /**
     * Posted with no payload each time a new id is appended to the cache.
     */
    private static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    /**
     * Once the list grows past this count, the oldest entries are removed from the front.
     */
    private static final short MAX_CACHED_IDS = 10;
    /**
     * Preferences file and key that hold the cached ids, stored as entries joined by colons.
     */
    private static final String RAVE_PREFS = "RAVEPREFS";
    private static final String CACHED_RAVE_IDS_KEY = "CachedRaveIds";

    /**
     * Each key is paired by index with the entry in DEFAULT_VALUES, so the two arrays must keep
     * the same length and order.
     */
    private static final String[] DEFAULT_KEYS = {
            "RaveSettings.General.ServerURL",
            "RaveSettings.General.ConfigUpdateInterval",
            "RaveSettings.General.PhoneContactsUpdateInterval",
            "RaveSettings.Facebook.ContactsUpdateInterval",
            "RaveSettings.GooglePlus.ContactsUpdateInterval",
            "RaveSettings.General.AllowForceDisconnect",
            "RaveSettings.Facebook.ReadPermissions",
            "RaveSettings.General.AutoCrossAppLogin",
            "RaveSettings.General.AutoGuestLogin",
            "RaveSettings.General.ThirdPartySource",
            "RaveSettings.General.AutoInstallConfigUpdates",
            "RaveSettings.General.LogLevel",
            "BigFishSettings.General.NewsletterName",
            "RaveSettings.Facebook.AlwaysUseLiveContacts"
    };

    /**
     * Strings and Booleans are copied into the config unchanged, so each keeps its type when the
     * config is written to JSON.
     */
    private static final Object[] DEFAULT_VALUES = {
            "https://client.rave-api.com",
            "3600",
            "21600",
            "21600",
            "21600",
            Boolean.FALSE,
            "public_profile,email,user_friends,user_birthday",
            Boolean.TRUE,
            Boolean.TRUE,
            "telvator",
            Boolean.TRUE,
            "Error",
            "FREE TO PLAY NEWSLETTER",
            Boolean.TRUE
    };

    private static final String LOGIN_XML_FILE_NAME = "LoginScene.xml";
    private static final String ACCOUNT_INFO_XML_FILE_NAME = "AccountInfoScene.xml";

    /**
     * Holds the bfgRaveInternal instance. It is assigned before initialize runs, because
     * initialize registers it as the login listener and its completion callback dereferences it.
     */
    private static bfgRave sInstance = null;

    /**
     * One cache entry, a user id plus a guest flag, written as "id,T" or "id,F".
     */
    private static class CachedRaveId {
        /**
         * Fields are set only when the string splits into exactly two comma-separated parts;
         * otherwise mId stays null and mGuest stays false. For example, "abc,T" gives id abc and
         * guest true, and any second part other than "T" reads as not a guest.
         */
        public CachedRaveId(String sid) {
            String[] parts = sid.split(",");
            if (parts.length == 2) {
                mId = parts[0];
                mGuest = parts[1].equals("T");
            }
        }
        public CachedRaveId(String id, boolean guest) {
            mId = id;
            mGuest = guest;
        }
        /**
         * Copies the user's id and guest flag as they are at the time of the call.
         */
        public CachedRaveId(RaveUser user) {
            mId = user.getRaveId();
            mGuest = user.isGuest();
        }
        @Override
        public String toString() {
            String sid = "";
            if (mId != null) {
                sid = mId.concat(mGuest ? ",T" : ",F");
            } else {
                bfgLog.d(TAG, "Problem converting CachedRaveId to string.  id is null");
            }
            return sid;
        }
        String mId;
        boolean mGuest;
    }

    /**
     * Every call on this delegate is gated on isDelegateSet, so with no delegate set, results are
     * only logged.
     */
    public interface bfgRaveDelegate {
        void bfgRaveSignInSucceeded();
        void bfgRaveSignInCancelled();
        void bfgRaveSignInFailedWithError(Exception e);
        void bfgRaveProfileSucceeded();
        void bfgRaveProfileCanceled();
        void bfgRaveProfileFailedWithError(Exception e);
        void bfgRaveUserDidLogin(LoginDetails loginDetails);
        void bfgRaveUserLoginError(Exception e);
        void bfgRaveUserDidLogout();
        void bfgRaveChangeDisplayNameDidSucceed();
        void bfgRaveChangeDisplayNameDidFailWithError(Exception e);
        void bfgRaveSignInCOPPAResult(boolean success);
    }

    private bfgRaveDelegate mDelegate;

    protected bfgRave() {
    }

    /**
     * The first call obtains the instance from bfgRaveInternal, starts SDK initialization and
     * begins loading the cached ids; later calls return the same object. Being synchronized, two
     * threads cannot both run initialize.
     */
    public static synchronized bfgRave sharedInstance() {
        if (sInstance == null) {
            sInstance = bfgRaveInternal.sharedInstance();
            initialize();
            sInstance.loadCachedIds();
        }
        return sInstance;
    }

    private static void initialize() {
        bfgLog.d(TAG, "BFG SDK - Rave initialization starting.");

        // On success it marks the instance initialized, answers the queued rave-id listeners,
        // reports an initial login to the delegate, and drops the id recorded before
        // initialization. On failure it only logs, so mIsInitialized stays false and presentSignIn
        // and presentProfile keep reporting errors.
        RaveCompletionListener listener = new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    bfgLog.e(TAG, "Error initializing Rave", exception);
                } else {
                    bfgLog.d(TAG, "BFG SDK - Rave initialized.");
                    bfgRave.sInstance.mIsInitialized = true;
                    bfgRaveInternal.sharedInstance().removeWaitingListenersOnComplete();
                    if (bfgRave.sInstance.isDelegateSet()) {
                        LoginDetails details = new LoginDetails();
                        details.loginViaCAL = bfgRave.sInstance.mCalRequested;
                        // The newest cached id that is not the current user's, whether or not
                        // onLoginStatusChanged has appended the current user yet.
                        details.previousRaveId = bfgRave.sInstance.lastRaveId();
                        bfgRave.sInstance.mDelegate.bfgRaveUserDidLogin(details);
                        // Resets the request flags the same way the LOGGED_IN branch of
                        // onLoginStatusChanged does.
                        bfgRave.sInstance.mCalRequested = false;
                        bfgRave.sInstance.mUserManuallyLoggedOut = false;
                    }

                    bfgRaveInternal instance = (bfgRaveInternal)bfgRave.sInstance;
                    String volatileRaveId = instance.getVolatileRaveId();
                    // The id recorded before initialization is cleared only when raveId() still
                    // returns the same value; a different value leaves it in place.
                    if (volatileRaveId != null && volatileRaveId.equals(instance.raveId())){
                        instance.clearVolatileId();
                    }
                }
            }
        };

        // Without a non-empty "rave" table, the SDK is started with no configuration at all.
        Hashtable<String, Object> config = (Hashtable<String, Object>)bfgSettings.get("rave");
        if (config != null && config.size() > 0) {
            // Defaults are added only for keys the config lacks, so configured values take
            // precedence.
            addRaveDefaultsToConfig(config);
            Context context = bfgManager.getBaseContext();
            // An app id already in the config wins; otherwise the string resource facebook_app_id
            // is used, and a resource id of 0 means that resource is absent.
            if (config.get("RaveSettings.Facebook.ApplicationId") == null) {
                int string_id = bfgUtils.getResourceId(context, "string", "facebook_app_id");
                String app_id = "";
                if (string_id != 0) {
                    app_id = context.getResources().getString(string_id);
                }
                if (!TextUtils.isEmpty(app_id)) {
                    config.put("RaveSettings.Facebook.ApplicationId", app_id);
                } else {
                    bfgLog.e(TAG, "facebook_app_id was not found. The user won't be able to sign in using Facebook.");

                    // Fall back to a placeholder app id
                    config.put("RaveSettings.Facebook.ApplicationId", "000000000000");
                }
            }

            // Only an explicit Boolean true changes the SDK setting; an absent key or false leaves
            // it untouched.
            Boolean skipPermissionChecks = (Boolean)config.get("RaveSettings.Android.SkipPermissionChecks");
            if(skipPermissionChecks != null && skipPermissionChecks) {
                bfgLog.w(TAG, "BFG SDK - Skipping Rave's permission checks.");
                RaveSettings.set(RaveSettings.Android.SkipPermissionChecks, true);
            }

            // The merged config reaches the scene pack as JSON in a UTF-8 byte stream.
            String json = bfgSettings.writeToJSON(config);
            InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
            BigFishScenePack.initializeScenePackWithConfig(bfgManager.getBaseContext(), stream, listener);
        } else {
            BigFishScenePack.initializeScenePack(bfgManager.getBaseContext(), listener);
            bfgLog.e(TAG, "Attempting to initialize Rave without configuration, this will likely fail.");
        }

        // Cross-app login events are only logged, at debug level.
        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String s) {
                bfgLog.d(TAG, s);
            }
        });

        // Relies on sInstance having been assigned in sharedInstance before initialize was called.
        MidaLor.setLoginListener(sInstance);
    }

    /**
     * Example: if the config already holds RaveSettings.General.LogLevel, that index is skipped
     * and the configured level stays.
     */
    private static void addRaveDefaultsToConfig(Hashtable<String, Object> config) {
        for (int i = 0; i < DEFAULT_KEYS.length; ++i) {
            if (!config.containsKey(DEFAULT_KEYS[i])) {
                config.put(DEFAULT_KEYS[i], DEFAULT_VALUES[i]);
            }
        }
    }

    /**
     * Only the display name is pushed. The outcome reaches the delegate asynchronously through
     * sharedInstance, which also initializes the SDK if nothing has done so yet.
     */
    public static void changeRaveDisplayName(String name) {
        //Set up the user changes
        RaveUsersManager.RaveUserChanges changes =
                new RaveUsersManager.RaveUserChanges();
        //Set the new name in the changes
        changes.displayName = name;

        //Change the names through the userManager
        MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    bfgLog.e(TAG, "Error: Rave display name not changed.");
                    if (sharedInstance().isDelegateSet()) {
                        sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidFailWithError(e);
                    }
                } else {
                    // Success
                    if (sharedInstance().isDelegateSet()) {
                        bfgLog.e(TAG, "BFG SDK - Rave display name changed.");
                        sharedInstance().mDelegate.bfgRaveChangeDisplayNameDidSucceed();
                    }
                }
            }
        });
    }

    /**
     * Returns null until initialization succeeds or while there is no current user.
     */
    public static String currentRaveDisplayName() {
        return (bfgRave.sharedInstance().mIsInitialized && MidaLor.getCurrentUser() != null) ? MidaLor.getCurrentUser().getDisplayName() : null;
    }

    public boolean isRaveInitialized() {
        return mIsInitialized;
    }

    /**
     * This listener receives every status change after the delegate handling in
     * onLoginStatusChanged.
     */
    public void setupLoginStatusCallbackWithExternalCallback(RaveLoginStatusListener listener) {
        mExternalLoginStatusListener = listener;
    }

    public void setDelegate(bfgRaveDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Having no current user counts as being a guest.
     */
    public boolean isCurrentGuest() {
        RaveUser user = MidaLor.usersManager.getCurrent();
        return user == null || user.isGuest();
    }

    public boolean isAuthenticated() { return MidaLor.isAuthenticated();}

    /**
     * Returns null until the SDK reports that it is initialized, and while there is no current
     * user.
     */
    public String currentRaveId() {
        String result = null;
        if (MidaLor.isInitialized()) {
            RaveUser user = MidaLor.usersManager.getCurrent();
            if (user != null) {
                result = user.getRaveId();
            }
        }
        return result;
    }

    /**
     * Returns the id of the newest cached account other than the current user, or null when there
     * is none.
     */
    public String lastRaveId() {
        CachedRaveId rave_id = lastCachedRaveId();
        return rave_id != null? rave_id.mId : null;
    }

    public boolean isLastGuest() {
        CachedRaveId rave_id = lastCachedRaveId();
        return rave_id != null? rave_id.mGuest : false;
    }

    /**
     * Walks from the newest entry to the oldest and skips entries equal to currentRaveId. For
     * example, [A, B, C] with current user C returns B; with no current user it returns C, because
     * no id equals null. If every entry matches, the loop ends with null.
     */
    private CachedRaveId lastCachedRaveId() {
        CachedRaveId rave_id = null;
        // The list is a synchronized list, but iterating it still needs its lock held by hand.
        synchronized (mCachedRaveIds) {
            ListIterator it = mCachedRaveIds.listIterator(mCachedRaveIds.size());
            while (it.hasPrevious()) {
                rave_id = (CachedRaveId)it.previous();
                if (!rave_id.mId.equals(currentRaveId()))
                    break;
                rave_id = null;
            }
        }
        return rave_id;
    }

    private void loadCachedIds() {
        // The stored ids are read on a worker thread and put in front of any that login
        // callbacks added meanwhile, in one step.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Without a base context nothing is loaded, and the list keeps only the ids that
                // login callbacks add.
                if (bfgManager.getBaseContext() != null) {
                    SharedPreferences settings = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                    // A missing key gives "", which splits into a single empty part that is
                    // skipped, so an empty store adds nothing.
                    String storedIds = settings.getString(CACHED_RAVE_IDS_KEY, "");
                    String[] parts = storedIds.split(":");
                    List<CachedRaveId> loaded = new ArrayList<CachedRaveId>();
                    for (String sid : parts) {
                        if (!TextUtils.isEmpty(sid)) {
                            loaded.add(new CachedRaveId(sid));
                        }
                    }
                    mCachedRaveIds.addAll(0, loaded);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the whole list into one string under the lock and replaces the stored value on a
     * worker thread.
     */
    private void saveCachedIds() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences settings = bfgManager.getBaseContext().getSharedPreferences(RAVE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Example: entry A as a guest and entry B not as a guest give "A,T:B,F"; an empty
                // list stores "".
                String concatted = "";
                synchronized (mCachedRaveIds) {
                    for (int i = 0; i < mCachedRaveIds.size(); ++i) {
                        CachedRaveId id = mCachedRaveIds.get(i);
                        concatted = concatted.concat(id.toString());
                        if (i < mCachedRaveIds.size() - 1) {
                            concatted = concatted.concat(":");
                        }
                    }
                }
                editor.putString(CACHED_RAVE_IDS_KEY, concatted);
                // commit writes synchronously, which here happens off the main thread.
                editor.commit();
                return null;
            }
        }.execute();
    }

    /**
     * Clears the cross-app flag so that a login from this scene is not reported as cross-app. A
     * refusal reaches the delegate as an error instead of being thrown.
     */
    public void presentSignIn(Activity activity) {
        mCalRequested = false;
        Exception cannot_show_exception  = modalCanShow("Sign In");
        if (cannot_show_exception == null)
            showSignIn(activity);
        else if (isDelegateSet())
            mDelegate.bfgRaveSignInFailedWithError(cannot_show_exception);
    }

    public void presentProfile(Activity activity) {
        mCalRequested = false;
        Exception cannot_show_exception  = modalCanShow("Profile");
        if (cannot_show_exception == null)
            showProfile(activity);
        else if (isDelegateSet())
            mDelegate.bfgRaveProfileFailedWithError(cannot_show_exception);
    }

    /**
     * Returns null when a scene may be shown; otherwise returns an exception describing why, which
     * the caller passes to the delegate. Initialization is checked before open scenes.
     */
    private Exception modalCanShow(String modal_view_name) {
        Exception cannot_show_exception  = null;
        if (!mIsInitialized) {
            cannot_show_exception  = new Exception("Unable to display " + modal_view_name + " modal view. Rave is not initialized.");
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            cannot_show_exception = new Exception("Unable to display " + modal_view_name + " modal view. A Rave modal is already being displayed.");
        }
        return cannot_show_exception;
    }

    /**
     * Sets the flag that is read when the resulting login is reported. Only errors are reported
     * here; a success arrives later as LOGGED_IN in onLoginStatusChanged.
     */
    public void performCrossAppLogin(Activity activity) {
        mCalRequested = true;
        BigFishScenePack.checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                if (e != null) {
                    if (isDelegateSet()) {
                        mDelegate.bfgRaveUserLoginError(e);
                    }
                }
            }
        });
    }

    /**
     * Does nothing for a guest or when there is no user. The flag is set before the call so that a
     * LOGGED_OUT status arriving meanwhile is not reported; this completion reports the logout
     * instead.
     */
    public void logoutCurrentUser() {
        if (!isCurrentGuest()) {
            mUserManuallyLoggedOut = true;
            MidaLor.logOut(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    // A failed logout leaves the user signed in, so later logouts are reported.
                    if (e != null) {
                        mUserManuallyLoggedOut = false;
                    }
                    if (isDelegateSet() && e == null) {
                        bfgLog.d(TAG, "BFG SDK - Rave log out completed.");
                        mDelegate.bfgRaveUserDidLogout();
                    }
                }
            });
        }
    }

    /**
     * Passed to bfgRaveUserDidLogin; previousRaveId is null when the cache holds no other account.
     */
    public static class LoginDetails {
        public LoginDetails() {
            loginViaCAL = false;
        }
        public boolean loginViaCAL;
        public String previousRaveId;
    }

    /**
     * Silently does nothing when sign-in is already showing or the user is logged in as a
     * non-guest. The flag is set before show and cleared in the completion or when show throws,
     * which keeps showingRaveModal accurate.
     */
    private void showSignIn(Activity activity) {
        if (!mShowingSignIn && (!MidaLor.isLoggedIn() || MidaLor.isLoggedInAsGuest())) {
            mShowingSignIn = true;

            RaveLoginScene raveLoginScene = new RaveLoginScene(activity);
            raveLoginScene.setXmlResourceFileName(LOGIN_XML_FILE_NAME);
            raveLoginScene.setListener(new BigFishSignUpListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData userData, RaveException exception) {
                    mShowingSignIn = false;

                    if (isDelegateSet()) {
                        switch (result) {
                            case RESULT_SUCCESSFUL:
                                //
                                // User signed up!
                                //
                                mDelegate.bfgRaveSignInSucceeded();
                                bfgLog.d(TAG, "BFG SDK - Rave sign in succeeded.");
                                // The COPPA result is reported only after a successful sign-in
                                // that came with user data.
                                if (userData != null) {
                                    mDelegate.bfgRaveSignInCOPPAResult(userData.passedCoppaCheck);
                                }
                                break;
                            case RESULT_CANCELED:
                                //
                                // User canceled
                                //
                                bfgLog.d(TAG, "BFG SDK - Rave sign in cancelled.");
                                mDelegate.bfgRaveSignInCancelled();
                                break;
                            case RESULT_ERROR:
                                //
                                // Something went wrong!
                                //
                                bfgLog.d(TAG, "BFG SDK - Rave sign in failed.");
                                mDelegate.bfgRaveSignInFailedWithError(exception);
                                break;
                        }
                    }
                }
            });

            try {
                raveLoginScene.show();
            } catch (Exception e) {
                mShowingSignIn = false;
                bfgLog.e(TAG, "Failed to show Rave SignIn view", e);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveSignInFailedWithError(e);
                }
            }
        }
    }

    /**
     * Unlike sign-in, showing the profile has no login-state check; it is blocked only while a
     * profile scene is already open.
     */
    private void showProfile(Activity activity) {
        if (!mShowingProfile) {
            mShowingProfile = true;

            RaveAccountInfoScene raveAccountInfoScene = new RaveAccountInfoScene(activity);
            raveAccountInfoScene.setXmlFilename(ACCOUNT_INFO_XML_FILE_NAME);
            raveAccountInfoScene.setListener(new BigFishSignUpListener() {
                @Override
                public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData userData, RaveException exception) {
                    mShowingProfile = false;

                    if (isDelegateSet()) {
                        switch (result) {
                            case RESULT_SUCCESSFUL:
                                //
                                // Profile completed
                                //
                                mDelegate.bfgRaveProfileSucceeded();
                                break;
                            case RESULT_CANCELED:
                                //
                                // User canceled
                                //
                                mDelegate.bfgRaveProfileCanceled();
                                break;
                            case RESULT_ERROR:
                                //
                                // Something went wrong!
                                //
                                mDelegate.bfgRaveProfileFailedWithError(exception);
                                break;
                        }
                    }
                }
            });

            try {
                raveAccountInfoScene.show();
            } catch (Exception e) {
                mShowingProfile = false;
                bfgLog.e(TAG, "Failed to show Rave Profile view", e);
                if (isDelegateSet()) {
                    mDelegate.bfgRaveProfileFailedWithError(e);
                }
            }
        }
    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatus status, RaveException e) {
        // The lock keeps this append from interleaving with the load and save tasks.
        synchronized (mCachedRaveIds) {
            // Appends only when there is a current user and the list is empty or its newest entry
            // differs from raveId(), so repeated events for the same user add no duplicates.
            if (MidaLor.getCurrentUser() != null &&
                    (mCachedRaveIds.size() == 0 || !((bfgRaveInternal) sharedInstance()).raveId().equals(mCachedRaveIds.get(mCachedRaveIds.size()-1).mId))) {
                mCachedRaveIds.add(new CachedRaveId(MidaLor.getCurrentUser()));
                // Example: with 10 entries, appending an 11th removes the oldest one at index 0.
                while (mCachedRaveIds.size() > MAX_CACHED_IDS) {
                    mCachedRaveIds.remove(0);
                }
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_RAVE_ID_CHANGED, null), 0);
                saveCachedIds();
            }
        }

        // Delegate dispatch runs after the cache update, so lastRaveId already sees the new entry.
        switch (status) {
            case LOGGED_IN:
                if (isDelegateSet()) {
                    bfgLog.d(TAG, "BFG SDK - Rave user logged in.");
                    LoginDetails details = new LoginDetails();
                    details.loginViaCAL = mCalRequested;
                    // After the append above, the last entry is the current user, so the
                    // previous account is the newest entry with another id.
                    details.previousRaveId = lastRaveId();
                    mDelegate.bfgRaveUserDidLogin(details);
                    mCalRequested = false;
                    mUserManuallyLoggedOut = false;
                }
                break;
            case LOGGED_OUT:
                // Suppressed after logoutCurrentUser; the flag is reset by the next reported login
                // or by a failed logout.
                if (isDelegateSet() && !mUserManuallyLoggedOut) {
                    bfgLog.d(TAG, "BFG SDK - Rave user logged out.");
                    mDelegate.bfgRaveUserDidLogout();
                }
                break;
            case ERROR:
                if (isDelegateSet()) {
                    bfgLog.d(TAG, "BFG SDK - Rave error when login status changed.");
                    mDelegate.bfgRaveUserLoginError(e);
                }
                break;
            default:
                break;
        }

        // The external listener receives every status, even when no delegate is set.
        if (mExternalLoginStatusListener != null)
            mExternalLoginStatusListener.onLoginStatusChanged(status, e);
    }

    /**
     * Logs an error on each call while the delegate is unset, so each dropped callback leaves a
     * log line.
     */
    private boolean isDelegateSet() {
        boolean result = true;
        if (mDelegate == null) {
            bfgLog.e(TAG, "bfgRaveDelegate is not set.  The bfgRaveDelegate must be set to receive any callbacks from Rave");
            result = false;
        }
        return result;
    }


    /**
     * Set while a scene is open; bfgRaveInternal.showingRaveModal reads both flags.
     */
    protected boolean mShowingSignIn = false;
    protected boolean mShowingProfile = false;

    /** Shared by the main thread and the load and save tasks; iterate it only while holding its lock. */
    private List<CachedRaveId> mCachedRaveIds = Collections.synchronizedList(new ArrayList<CachedRaveId>());
    private RaveLoginStatusListener mExternalLoginStatusListener;
    /**
     * Set only by the success branch of the initialization callback.
     */
    private boolean mIsInitialized = false;
    /**
     * True from performCrossAppLogin until a login is reported or a scene is presented.
     */
    private boolean mCalRequested = false;
    /**
     * True from logoutCurrentUser until its completion reports an error or a login is reported.
     */
    private boolean mUserManuallyLoggedOut = false;
}
