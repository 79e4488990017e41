/*
 * Keeps one cached game token and the listeners waiting for it, all in static fields guarded by
 * the class lock. initialize resets that state, subscribes to Rave id changes and starts a fetch
 * when a service id is set. waitForToken answers from the cache, or queues the listener and starts
 * a fetch or a refresh. fetchToken keeps one GET in flight through Volley, and fetched stores the
 * token with its expiry and answers each queued listener once.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game token for the game's service id (setting "game_service_id"), fetched from setting
 * "bfg_game_token_url" for this device and player. Without a service id there is no token. A new
 * player (Rave id changed) or an expired token refreshes it, which is announced first.
 */
public class bfgGameTokenManager {

    private static final String TAG = "bfgGameTokenManager";
    private static final String DEFAULT_TOKEN_URL = "https://gametoken.vendor.example/token/v1";
    public static final String BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public interface TokenListener {
        void onCompletion(String gameToken);
        void onError(Exception e);
    }

    /**
     * Exists only as the observer object for Rave id notifications; all of the state is static.
     */
    private static bfgGameTokenManager sInstance = null;
    private static final List<TokenListener> sWaiting = new ArrayList<TokenListener>();
    private static String sToken = null;
    private static long sTokenExpires = 0;
    /**
     * True while a request is out, which keeps fetchToken from sending a second one.
     */
    private static boolean sFetching = false;
    /** Counts fetches, so the answer to a fetch that a refresh replaced is dropped. */
    private static int sFetchId = 0;

    /** Starts afresh: no token, no fetch on its way, nobody waiting. */
    public static void initialize() {
        synchronized (bfgGameTokenManager.class) {
            if (sInstance == null) {
                sInstance = new bfgGameTokenManager();
            }
            sToken = null;
            sFetching = false;
            // Bumping the id makes the answer to any request sent before this reset be ignored.
            ++sFetchId;
            sWaiting.clear();
        }
        // The observer is registered by method name, so a public method with that name must stay
        // on this class; calling initialize again adds no second registration.
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_rave_id_changed", bfgRaveInternal.BFG_RAVE_ID_CHANGED, null);
        if (getGameServiceId() != null) {
            fetchToken();
        }
    }

    public static String getGameServiceId() {
        return bfgSettings.getString("game_service_id", null);
    }

    /** Answers at once, on the caller's thread, while a valid token is there. */
    public static void waitForToken(TokenListener listener) {
        String token = null;
        boolean expired = false;
        synchronized (bfgGameTokenManager.class) {
            // A token is served only while the current time is before sTokenExpires; otherwise the
            // listener is queued, unless there is no service id.
            if (sToken != null && System.currentTimeMillis() < sTokenExpires) {
                token = sToken;
            } else if (getGameServiceId() != null) {
                // A token that is present but expired leads to a refresh, which announces itself
                // first; with no token, a plain fetch starts or joins the one in flight.
                expired = sToken != null;
                sWaiting.add(listener);
            }
        }
        // Listeners are called outside the lock, so they may call back into this class.
        if (token != null) {
            listener.onCompletion(token);
        } else if (getGameServiceId() == null) {
            listener.onError(new Exception("No game service id"));
        } else if (expired) {
            refreshToken();
        } else {
            fetchToken();
        }
    }

    public void notification_rave_id_changed(NSNotification notification) {
        // Only a player change that could make a held or pending token stale causes a refresh.
        if (sToken != null || sFetching) {
            refreshToken();
        }
    }

    private static void refreshToken() {
        bfgLog.d(TAG, "Refreshing the game token");
        synchronized (bfgGameTokenManager.class) {
            // Clearing sFetching lets the following fetchToken send a new request while an older
            // one is still out; the older answer then fails the id check in fetched.
            sToken = null;
            sFetching = false;
        }
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION, null), 0);
        fetchToken();
    }

    private static void fetchToken() {
        final int fetchId;
        synchronized (bfgGameTokenManager.class) {
            if (sFetching) {
                return;
            }
            sFetching = true;
            // Each request gets its own id, which both response listeners capture.
            fetchId = ++sFetchId;
        }
        Uri.Builder url = Uri.parse(bfgSettings.getString("bfg_game_token_url", DEFAULT_TOKEN_URL)).buildUpon()
                .appendQueryParameter("service", getGameServiceId())
                .appendQueryParameter("udid", bfgUtils.bfgUDID());
        String raveId = bfgRaveInternal.sharedInstance().currentRaveId();
        // Without a Rave id, the token is requested for the device alone.
        if (raveId != null) {
            url.appendQueryParameter("user", raveId);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing token field throws JSONException and reaches the listeners as an
                    // error; expires_in defaults to 3600 seconds.
                    fetched(fetchId, response.getString("token"), response.optLong("expires_in", 3600), null);
                } catch (JSONException e) {
                    fetched(fetchId, null, 0, e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetched(fetchId, null, 0, error);
            }
        });
        request.setShouldCache(false);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    private static void fetched(int fetchId, String token, long expiresInSeconds, Exception error) {
        List<TokenListener> waiting;
        synchronized (bfgGameTokenManager.class) {
            // Answers to requests that a later one replaced are dropped without touching the state
            // or the listeners.
            if (fetchId != sFetchId) {
                return;
            }
            sFetching = false;
            sToken = token;
            // An expires_in of 3600 puts the expiry one hour from now; on error the token is null,
            // so the next wait fetches again.
            sTokenExpires = System.currentTimeMillis() + expiresInSeconds * 1000;
            waiting = new ArrayList<TokenListener>(sWaiting);
            sWaiting.clear();
        }
        if (error != null) {
            bfgLog.e(TAG, "No game token", error);
        }
        for (TokenListener listener : waiting) {
            if (token != null) {
                listener.onCompletion(token);
            } else {
                listener.onError(error);
            }
        }
    }
}
