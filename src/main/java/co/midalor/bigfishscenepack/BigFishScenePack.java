package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts the sign-in SDK with the scene pack's "BigFish" plugin, and offers cross-app login.
 */
public class BigFishScenePack {
    /** Config key of the sign-up / sign-in server's base URL (read by SusiAPI). */
    public static final String SUSI_SERVER_URL_KEY = "BigFishSettings.General.SusiServerURL";
    /**
     * Both bounds are inclusive: a display name has 4 to 16 characters.
     */
    private static final int MIN_DISPLAY_NAME = 4;
    private static final int MAX_DISPLAY_NAME = 16;

    private static BFCALEventListener sCALEventListener;

    public interface BFCALEventListener {
        void onEvent(String event);
    }

    /** The config is a JSON object of settings keys and values. */
    public static void initializeScenePackWithConfig(Context context, InputStream config, RaveCompletionListener listener) {
        JSONObject settings;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The stream is read to its end but not closed here, so the caller still owns it.
            for (int n; (n = config.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The config must be a UTF-8 JSON object. If reading or parsing fails, the listener
            // hears the error and the SDK is not started.
            settings = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            listener.onComplete(new RaveException("Can't read the scene pack config: " + e.getMessage()));
            return;
        }
        start(context, settings, listener);
    }

    public static void initializeScenePack(Context context, RaveCompletionListener listener) {
        start(context, new JSONObject(), listener);
    }

    private static void start(Context context, JSONObject settings, RaveCompletionListener listener) {
        MidaLor.initialize(context, settings, listener);
        // Each start registers a new plugin, which also replaces the static context that
        // getLastUsedEmailAddress reads.
        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin(context));
    }

    public static void registerCALEventListener(BFCALEventListener listener) {
        sCALEventListener = listener;
    }

    /**
     * Logs in with the BigFish session this device still holds (the plugin's cached token) when
     * the user is not authenticated; otherwise there is nothing to do and it completes at once.
     */
    public static void checkCrossAppLogin(RaveCompletionListener listener) {
        // This is null when no plugin is registered under the key.
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(BFIDConnectPlugin.KEY);
        if (!MidaLor.isAuthenticated() && plugin != null && plugin.hasCachedToken()) {
            sendCALEvent("Cross-app login with the cached BigFish session");
            MidaLor.loginWith(BFIDConnectPlugin.KEY, listener);
        } else {
            sendCALEvent("Cross-app login: no session to log in with");
            // A null exception means the check finished without error.
            listener.onComplete(null);
        }
    }

    private static void sendCALEvent(String event) {
        if (sCALEventListener != null) {
            sCALEventListener.onEvent(event);
        }
    }

    /**
     * The email's local part without punctuation, cut to the longest display name; null when
     * that leaves fewer characters than a display name needs.
     */
    public static String getDisplayNameFromEmail(String email) {
        if (email == null || email.indexOf('@') < 0) {
            return null;
        }
        String name = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9]", "");
        if (name.length() > MAX_DISPLAY_NAME) {
            name = name.substring(0, MAX_DISPLAY_NAME);
        }
        return name.length() < MIN_DISPLAY_NAME ? null : name;
    }
}
