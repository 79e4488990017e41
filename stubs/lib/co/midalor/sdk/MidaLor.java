// Stand-in for the sign-in service SDK: its static API over a local session (no sign-in server).
package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.util.Iterator;

public class MidaLor {
    public static RaveUsersManager usersManager = new RaveUsersManager();
    public static RaveAuthenticationManager authenticationManager = new RaveAuthenticationManager();

    private static final Manager sManager = new Manager();
    private static Context sContext;
    private static boolean sInitialized;
    private static RaveLoginStatusListener sLoginListener;
    private static RaveProgressDisplay sProgress = new RaveProgressDisplay();

    public static class Manager {
        private Activity mCurrentActivity;

        public Activity getCurrentActivity() {
            return mCurrentActivity;
        }

        public void setCurrentActivity(Activity activity) {
            mCurrentActivity = activity;
        }
    }

    /**
     * Starts a new local session with the config's settings; the connect plugins are registered
     * afterwards. Completes on the main thread, after a guest login when
     * "RaveSettings.General.AutoGuestLogin" is true.
     */
    public static void initialize(Context context, JSONObject config, final RaveCompletionListener listener) {
        sContext = context.getApplicationContext();
        sInitialized = false;
        RaveSettings.clear();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            RaveSettings.set(key, config.opt(key));
        }
        usersManager = new RaveUsersManager();
        authenticationManager = new RaveAuthenticationManager();
        sProgress = new RaveProgressDisplay();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(sContext));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                if (Boolean.TRUE.equals(RaveSettings.get("RaveSettings.General.AutoGuestLogin"))) {
                    usersManager.loginAsGuest();
                }
                if (listener != null) {
                    listener.onComplete(null);
                }
            }
        });
    }

    public static void onStart(Activity activity) {
        sManager.setCurrentActivity(activity);
    }

    public static void onStop(Activity activity) {
        if (sManager.getCurrentActivity() == activity) {
            sManager.setCurrentActivity(null);
        }
    }

    public static void setLoginListener(RaveLoginStatusListener listener) {
        sLoginListener = listener;
    }

    /** Tells the login listener; called by the session when a user logs in or out. */
    public static void loginStatusChanged(RaveLoginStatusListener.RaveLoginStatus status) {
        if (sLoginListener != null) {
            sLoginListener.onLoginStatusChanged(status, null);
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean isAuthenticated() {
        RaveUser user = getCurrentUser();
        return user != null && !user.isGuest();
    }

    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public static boolean isLoggedInAsGuest() {
        RaveUser user = getCurrentUser();
        return user != null && user.isGuest();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) (context != null ? context : sContext).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static RaveUser getCurrentUser() {
        return usersManager.getCurrent();
    }

    public static String getVolatileRaveId() {
        RaveUser user = getCurrentUser();
        return user != null ? user.getRaveId() : null;
    }

    public static void loginWith(String pluginKey, RaveCompletionListener listener) {
        authenticationManager.loginWith(pluginKey, listener);
    }

    public static void connectTo(String pluginKey, RaveCompletionListener listener) {
        authenticationManager.connectTo(pluginKey, listener);
    }

    /** Logs out of every plugin; a new guest session follows when the config asks for guests. */
    public static void logOut(RaveCompletionListener listener) {
        authenticationManager.logOut();
        usersManager.logOut();
        if (Boolean.TRUE.equals(RaveSettings.get("RaveSettings.General.AutoGuestLogin"))) {
            usersManager.loginAsGuest();
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null);
                }
            });
        }
    }

    public static RaveLocale getLocale() {
        return new RaveLocale(sContext);
    }

    public static RaveProgressDisplay getProgress() {
        return sProgress;
    }

    public static Manager getManager() {
        return sManager;
    }
}
