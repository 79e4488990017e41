/*
 * Fetches, caches and presents interstitial scenarios for named placements through one shared
 * instance. A show or cache request waits for a game token and a Rave id, GETs the scenario JSON,
 * reduces localized values to the returned language, maps the result with Gson, then downloads
 * every image asset through a Volley queue backed by a disk cache. Only one placement can be shown
 * at a time: the presenting fields and an id counter bumped by clearPresenting let late callbacks
 * from a cancelled or timed-out show be recognized and dropped. The presenting
 * bfgInterstitialActivity reports user actions back through the Manager methods, which log
 * tracking and end the presentation. initialize must run first, because it creates the request
 * queue that every fetch uses.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two roles: the delegate the interstitial activity calls back into, and a placement
 * provider whose logPlacement and isEnabled are called by the placements system. All show state
 * lives in instance fields of sSharedInstance, changed from main-thread callbacks.
 */
public class bfgInterstitialManager implements
        bfgInterstitialActivity.Manager,
        bfgPlacementsInternal.PlacementProvider {

    /**
     * Callbacks for one show. In the already-showing case, onError receives the key of the
     * placement that is presenting, not the one just requested.
     */
    public interface PlacementListener {
        void onShown(String placementKey);

        void onDismissed(String placementKey);

        void onClicked(String placementKey);

        void onError(String placementKey, Exception e);
    }

    /**
     * Callbacks for a cache-only request; onCompletion fires once the scenario and all of its
     * images are loaded.
     */
    public interface CacheListener {
        void onCompletion(String placementKey);

        void onError(String placementKey, Exception e);
    }

    private static final String TAG = "bfgInterstitialManager";
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes, the size limit of the DiskBasedCache that holds
     * downloaded images.
     */
    private static final int DISK_CACHE_SIZE = 15 * 1024 * 1024;
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30000;
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    /**
     * 60 * 60 * 72 = 259,200 seconds, or 72 hours. It is applied as max-age only to image
     * responses that arrive without a Cache-Control header.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 60 * 60 * 72;
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 10000;
    /**
     * Budget for the whole path of token wait, scenario fetch and image download before a show is
     * abandoned. It is also reported as timeOutSeconds (3000 / 1000 = 3) with every logged error.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;

    /**
     * onScenarioFetched is asked after the scenario validates and before any image is requested.
     * Returning false stops the request there, and neither onCompletion nor onError follows from
     * that fetch.
     */
    private interface InternalCacheListener {
        void onCompletion(bfgInterstitialScenarioParam scenario);
        void onError(Exception e);
        boolean onScenarioFetched();
    }

    /**
     * Created eagerly so the static API always has a target, but mRequestQueue stays null until
     * initialize runs.
     */
    private static bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
    private RequestQueue mRequestQueue;
    // variables for keeping track of showings and ensuring asynchronous completions do not occur
    // while there is another pending
    private String mPresentingPlacement = null;
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    private bfgInterstitialActivity mPresentingActivity = null;
    private PlacementListener mPresentingListener = null;
    /**
     * Generation counter for shows. Each show captures the current value, and clearPresenting
     * increments it, so a callback carrying an older value belongs to a show that has already
     * ended.
     */
    private int mPresentingId = 0;
    /**
     * Non-null from the start of a show until it completes or expires; onScenarioFetched only
     * opens the activity while it is still set.
     */
    private Timer mShowExpirationTimer;
    /**
     * Last tracking record with a nonzero clicked flag. clearPresenting does not reset it, so it
     * outlives the show that produced it.
     */
    private bfgInterstitialTrackingParams mLastClickedParam;

    private bfgInterstitialManager() {
    }

    /**
     * Returns null until some presentation has reported a click.
     */
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }

    // Shows an interstitial for a placement, caching it first.
    public static void showPlacement(final String placementKey,
            final PlacementListener listener) {
        // Passes false for deferral, so a show refused because placements are suppressed is not
        // handed back to the placements system.
        sSharedInstance.showPlacement(placementKey, false, listener);
    }

    public static void cachePlacement(final String placementKey,
                                      final CacheListener listener) {
        // Wraps the public listener. onScenarioFetched always answers true, so image downloads
        // always proceed, and the placement key is added back because the internal callbacks do
        // not carry it.
        sSharedInstance.cachePlacement(placementKey, new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                return true;
            }

            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    listener.onCompletion(placementKey);
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(placementKey, e);
                }
            }
        });
    }


    /**
     * Ignored when an activity is already attached or no placement is being shown. If the scenario
     * finished loading before the activity started, it is presented at once; otherwise
     * onCompletion presents it later, so either order works. The activity holds the manager only
     * through a weak reference.
     */
    protected static void attachPresentingActivity(bfgInterstitialActivity activity) {
        if (sSharedInstance.mPresentingActivity == null && sSharedInstance.mPresentingPlacement != null) {
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
            bfgManager.pauseApp();
            activity.manager = new WeakReference<bfgInterstitialActivity.Manager>(sSharedInstance);
            sSharedInstance.mPresentingActivity = activity;
            if (sSharedInstance.mPresentingScenario != null) {
                activity.presentWithScenario(sSharedInstance.mPresentingScenario);
            }
        }
    }

    /**
     * Only the attached activity resets state; any other instance is ignored. While an activity is
     * attached, clearPresenting only asks it to end, so this is where the presenting fields get
     * cleared. Resuming the app and lifting suppression undo what attachPresentingActivity did.
     */
    protected static void detachPresentingActivity(bfgInterstitialActivity activity) {
        if (activity == sSharedInstance.mPresentingActivity) {
            sSharedInstance.mPresentingActivity = null;
            sSharedInstance.mPresentingPlacement = null;
            sSharedInstance.mPresentingScenario = null;
            sSharedInstance.mPresentingListener = null;
            bfgManager.resumeApp();
            bfgPlacements.sharedInstance().setSuppressPlacement(false);
        }
    }

    /**
     * Builds the image cache under the app cache directory in a bfginterstitials folder and starts
     * the queue. Setup still happens when no game service id exists; isEnabled then reports false.
     */
    public static synchronized void initialize() {
        // Set up the cache
        String interstitialCachePath = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
        Cache cache = new DiskBasedCache(new File(interstitialCachePath), DISK_CACHE_SIZE);
        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network.
        sSharedInstance.mRequestQueue = new RequestQueue(cache, network);
        // Register for login tokens so that we auto cancel if the player switches logins
        if (NSNotificationCenter.defaultCenter() != null) {
            // The observer is registered by the method name as a string, so
            // handleTokenChangeNotification must keep that exact name and signature.
            NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "handleTokenChangeNotification",
                    "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
        }
        // Start the queue
        sSharedInstance.mRequestQueue.start();
        // Register the manager as a placement provider for notifications
        bfgPlacementsInternal.registerProvider(sSharedInstance);

        if (bfgGameTokenManager.getGameServiceId() == null) {
            bfgLog.i(TAG, "Disabled, no game service id");
        }
    }

    /**
     * Replaces each value that is an object holding the given language key with that entry, then
     * recurses into objects found inside arrays. Example with language "fr": {"title": {"en":
     * "Hi", "fr": "Salut"}} becomes {"title": "Salut"}. A map lacking the language stays an
     * object, and plain nested objects outside arrays are not descended into.
     */
    private static void flattenJSON(JSONObject json, String language) {
        // To flatten the JSON object we check each object and see if it is a map
        // by trying to cast it as a JSONObject.  Then we check whether it contains
        // the preferred language we've specified, and if so flatten it to that.
        // flatten all the main options
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                JSONObject languageMap = null;
                // Each key is handled in its own try, so a JSONException on one entry is logged
                // and the remaining keys are still processed.
                if (json.get(key) instanceof JSONObject) {
                    languageMap = (JSONObject) json.get(key);
                }
                if (languageMap != null && languageMap.has(language) && languageMap.get(language) != null) {
                    // The key already exists, so put replaces its value rather than adding an
                    // entry.
                    json.put(key, languageMap.get(language));
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }

        // flatten all the child arrays
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            try {
                JSONArray array = null;
                if (json.get(key) instanceof JSONArray) {
                    array = (JSONArray) json.get(key);
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject child = null;
                        if (array.get(i) instanceof JSONObject) {
                            child = (JSONObject) array.get(i);
                        }
                        if (child != null) {
                            flattenJSON(child, language);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }

    /**
     * Called when the game token is refreshed. It cancels any show in progress, and the id bump in
     * clearPresenting makes callbacks still running under the old token drop out. If nothing is
     * presenting, clearPresenting does nothing.
     */
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        clearPresenting();
    }

    private void showPlacement(final String placementKey, final boolean deferOnSuppression,
                               final PlacementListener listener) {
        // Only one show at a time. A second request gets an error naming the placement already
        // showing, and that earlier show is left untouched.
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placementKey + " while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(mPresentingPlacement, new Exception("Already showing " + mPresentingPlacement));
            }
            return;
        }
        // Hold onto the presenting placement
        mPresentingPlacement = placementKey;
        mPresentingListener = listener;
        // This captured value identifies this show in every callback below.
        final int showingId = mPresentingId;

        // start a timer
        final Timer timer = new Timer();
        mShowExpirationTimer = timer;
        mShowExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout runs on the main thread, where the fetch callbacks change the same
                // show state.
                bfgManager.post(new Runnable() {
                    @Override
                    public void run() {
                        // A show that completed or ended before this ran has cancelled its timer.
                        if (showingId != mPresentingId || mShowExpirationTimer != timer) {
                            return;
                        }
                        mShowExpirationTimer = null;
                        // Copied before clearPresenting, which nulls these fields when no activity
                        // is attached.
                        PlacementListener presentingListener = mPresentingListener;
                        String presentingPlacement = mPresentingPlacement;
                        clearPresenting();
                        // Produces, for example, "Interstitial X timed out after 3s", since 3000 /
                        // 1000 is 3 with integer division.
                        Exception e = new Exception("Interstitial " + placementKey + " timed out after " +
                                SHOW_TIMEOUT_MS/1000 + "s");
                        bfgInterstitialManager.logErrorWithMessage(placementKey, e.getMessage());
                        if (presentingListener != null) {
                            presentingListener.onError(presentingPlacement, e);
                        }
                    }
                });
            }
        }, SHOW_TIMEOUT_MS);

        cachePlacement(placementKey, new InternalCacheListener() {
            @Override
            public boolean onScenarioFetched() {
                // A stale show answers false, so no images are downloaded for it.
                if (!isShowingInSync(showingId, listener)) {
                    return false;
                }
                // When suppressed, a provider-driven show (deferOnSuppression true) is queued
                // through deferPlacement. The show is then reported as failed and cleared, and
                // false prevents any image download.
                if (bfgPlacementsInternal.getSuppressPlacement()) {
                    bfgLog.i(TAG, "Placements suppressed, not showing " + placementKey);
                    if (deferOnSuppression) {
                        bfgPlacementsInternal.deferPlacement(placementKey, sSharedInstance);
                    }
                    if (mPresentingListener != null) {
                        mPresentingListener.onError(mPresentingPlacement, new Exception("Placements suppressed"));
                    }
                    clearPresenting();
                    return false;
                }
                // A set timer means this show has neither completed nor expired. The activity is
                // opened now, while images are still loading, and receives the scenario either
                // when it attaches or in onCompletion.
                if (mShowExpirationTimer != null) {
                    bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                }
                return true;
            }

            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (!isShowingInSync(showingId, listener)) {
                    return;
                }
                // The timer is still set here because an expired timer would already have advanced
                // mPresentingId. It is dropped so a timeout already posted does nothing.
                mShowExpirationTimer.cancel();
                mShowExpirationTimer = null;
                // Stored so that an activity attaching after this point can be given the scenario
                // in attachPresentingActivity.
                mPresentingScenario = scenario;
                if (mPresentingActivity != null) {
                    mPresentingActivity.presentWithScenario(scenario);
                }
                // onShown fires when the scenario is ready, whether or not the activity has
                // attached yet.
                if (mPresentingListener != null) {
                    mPresentingListener.onShown(mPresentingPlacement);
                }
            }

            @Override
            public void onError(Exception e) {
                if (!isShowingInSync(showingId, listener)) {
                    return;
                }
                // Same pattern as the timeout: capture the listener and key, clear, then report.
                PlacementListener presentingListener = mPresentingListener;
                String presentingPlacement = mPresentingPlacement;
                clearPresenting();
                if (presentingListener != null) {
                    presentingListener.onError(presentingPlacement, e);
                }
            }
        });
    }

    /**
     * Compares the captured id with the current one. Example: show A captures 0, a token refresh
     * clears it and the counter becomes 1, and when A's fetch returns 0 != 1, so A's own listener
     * gets "Placement cancelled" and the caller stops.
     */
    private boolean isShowingInSync(int showingId, PlacementListener listener) {
        if (showingId != mPresentingId) {
            if (listener != null) {
                listener.onError(mPresentingPlacement, new Exception("Placement cancelled"));
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no placement is presenting. Otherwise it bumps the id and cancels the
     * timer. With an activity attached it only asks the activity to end, leaving the fields for
     * detachPresentingActivity; without one it clears them immediately.
     */
    private void clearPresenting() {
        if (mPresentingPlacement != null) {
            mPresentingId++;
            if (mShowExpirationTimer != null) {
                mShowExpirationTimer.cancel();
            }
            if (mPresentingActivity != null) {
                mPresentingActivity.endPresentation();
            } else {
                mPresentingPlacement = null;
                mPresentingScenario = null;
                mPresentingListener = null;
            }
        }
    }

    /**
     * The chain runs in this order: token, Rave id, scenario GET, language lookup, flattening,
     * Gson mapping, validation, the onScenarioFetched gate, then one image request per asset. A
     * failure at any stage goes to listener.onError.
     */
    private void cachePlacement(final String placementKey, final InternalCacheListener listener) {
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {

            @Override
            public void onCompletion(final String gameToken) {
                bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
                    @Override
                    public void onComplete(String raveId) {
                        // The base URL comes from the bfg_interstitial_service setting, with a
                        // built-in fallback.
                        String baseUrl = bfgSettings.getString("bfg_interstitial_service", "https://interstitials.example/scenario/v1/scenario");
                        // The query carries the Rave id with a ":raveid" suffix, the game token,
                        // the placement key and the device time zone id.
                        String placementUrl = String.format("%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s", baseUrl, raveId, gameToken, placementKey, TimeZone.getDefault().getID());
                        JsonObjectRequest fetchRequest = new JsonObjectRequest(Request.Method.GET,
                                placementUrl,
                                null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject resultJson) {
                                        String language;
                                        try {
                                            // The language field is required. If it is absent, the
                                            // fetch ends with an error and an interstitialError is
                                            // logged.
                                            language = resultJson.getString("language");
                                        } catch (JSONException e) {
                                            if (listener != null) {
                                                listener.onError(e);
                                            }
                                            bfgInterstitialManager.logErrorWithException(placementKey, e);
                                            return;
                                        }
                                        // Flattening happens before Gson maps the result, so
                                        // localized fields deserialize as plain values.
                                        flattenJSON(resultJson, language);
                                        Gson gson = new Gson();
                                        final bfgInterstitialScenarioParam scenario =
                                                gson.fromJson(resultJson.toString(), bfgInterstitialScenarioParam.class);
                                        // A scenario that fails validation is reported and logged
                                        // without consulting onScenarioFetched.
                                        if (!scenario.conformsToRequirements()) {
                                            Exception e = new Exception("Scenario for " + placementKey + " failed to conform to requirements");
                                            if (listener != null) {
                                                listener.onError(e);
                                            }
                                            bfgInterstitialManager.logErrorWithException(placementKey, e);
                                        } else {
                                            // A null listener is treated as permission to download
                                            // the assets.
                                            if (listener == null || listener.onScenarioFetched()) {
                                                // Fetch all the assets
                                                final List<String> allAssets = scenario.allAssets();
                                                // Tracks outstanding downloads by asset URL, so a
                                                // URL listed twice results in one enqueued request.
                                                // If the asset list is empty, nothing is enqueued
                                                // and neither callback is reached from this branch.
                                                final Map<String, Request<Bitmap>> loadRequests = new HashMap<>();
                                                for (final String asset : allAssets) {
                                                    Request<Bitmap> loadRequest = new ImageRequest(asset, new Response.Listener<Bitmap>() {
                                                        @Override
                                                        public void onResponse(Bitmap image) {
                                                            // Each decoded bitmap is stored on the scenario
                                                            // under its URL.
                                                            scenario.cacheImage(asset, image);
                                                            loadRequests.remove(asset);
                                                            // on the last one, return
                                                            if (loadRequests.size() == 0) {
                                                                if (listener != null) {
                                                                    listener.onCompletion(scenario);
                                                                }
                                                            }
                                                        }
                                                    }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // Bail on errors for any of them; if subsequently reissued they
                                                            // will refetch the rest through the cache
                                                            if (loadRequests.size() == 0) {
                                                                // We've already failed, ignore future failures
                                                                return;
                                                            }
                                                            // Cancel all future requests
                                                            loadRequests.remove(asset);
                                                            // The remaining requests are cancelled, and Volley
                                                            // does not deliver responses for cancelled requests.
                                                            // Images that already arrived stay in the disk cache
                                                            // for a later attempt.
                                                            for ( Map.Entry<String, Request<Bitmap>> entry : loadRequests.entrySet() ) {
                                                                entry.getValue().cancel();
                                                            }
                                                            loadRequests.clear();
                                                            if (listener != null) {
                                                                listener.onError(error);
                                                            }
                                                            bfgInterstitialManager.logErrorWithException(placementKey, error);
                                                        }
                                                    }) {
                                                        @Override
                                                        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                                                            // When the server sends no Cache-Control, a 72-hour
                                                            // max-age is injected before Volley parses the
                                                            // headers, so the image gets a cache lifetime and
                                                            // can be served from disk next time.
                                                            if (response.headers.get(CACHE_CONTROL_HEADER) == null)
                                                                response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
                                                            return super.parseNetworkResponse(response);
                                                        }
                                                    };
                                                    // A single attempt with a 30 s timeout: zero retries
                                                    // and no backoff.
                                                    loadRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
                                                    loadRequests.put(asset, loadRequest);
                                                }
                                                // Enqueue all requests
                                                for ( Map.Entry<String, Request<Bitmap>> entry : loadRequests.entrySet() ) {
                                                    mRequestQueue.add(entry.getValue());
                                                }
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network errors on the scenario fetch go to the listener without
                                // the interstitialError report that other failures get.
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        }) {
                            @Override
                            public Map getHeaders() throws AuthFailureError {
                                HashMap<String, String> params = new HashMap<String, String>();
                                String creds = String.format("%s:%s", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                                params.put("Authorization", auth);
                                return params;
                            }
                        };
                        // The scenario fetch gets one 3 s attempt and bypasses the cache, so it is
                        // always fetched fresh, unlike the images.
                        fetchRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 0));
                        fetchRequest.setShouldCache(false);
                        mRequestQueue.add(fetchRequest);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Failures waiting for the token are forwarded here; the Rave id wait has no error
                // path in this code.
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * A null exception is logged with an empty message, and an exception without a message falls
     * back to its toString.
     */
    private static void logErrorWithException(String placementKey, Exception e) {
        if (e == null) {
            logErrorWithMessage(placementKey, "");
        } else {
            logErrorWithMessage(placementKey, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Reports the error both to the log and as a generic interstitialError event. A null message
     * becomes an empty string, and timeOutSeconds is always 3, even for errors that are not
     * timeouts.
     */
    private static void logErrorWithMessage(String placementKey, String message) {
        bfgLog.e(TAG, "Logging error for " + placementKey + " error = " + message);
        Hashtable<String, Object> dict = new Hashtable<>();
        dict.put("channelSource", "BFinterstitials");
        dict.put("placementName", placementKey);
        dict.put("message", message == null ? "" : message);
        dict.put("timeOutSeconds", SHOW_TIMEOUT_MS/1000);
        bfgReporting.sharedInstance().logGenericError("interstitialError", dict);
    }

    /**
     * IntentService runs each intent on its own worker thread, one at a time, and POSTs a
     * transition event for the id carried in the intent data.
     */
    public static class TransitionDispatchService extends IntentService {

        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // willPerformTransition stores the transition id as the intent's data URI, and its
            // string form is the id again.
            final String transitionId = intent.getData().toString();
            bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
                @Override
                public void onCompletion(String gameToken) {
                    // Builds the URL as the transitions base, then "/" and the id, then the query.
                    // Unlike cachePlacement, it reads the current Rave id without waiting for one.
                    String placementUrl = String.format(bfgSettings.getString("bfg_interstitial_transitions_service", "https://interstitials.example/scenario/v1/transitions") + "/%s?user=%s:raveid&gametoken=%s&timezone=%s",
                            transitionId,
                            bfgRave.sharedInstance().currentRaveId(),
                            gameToken,
                            TimeZone.getDefault().getID());
                    // The future is both the response listener and the error listener, so
                    // future.get blocks until either a result or an error arrives.
                    RequestFuture<String> future = RequestFuture.newFuture();
                    StringRequest transitionRequest = new StringRequest(Request.Method.POST, placementUrl, future, future) {
                        @Override
                        public Map getHeaders() throws AuthFailureError {
                            HashMap<String, String> params = new HashMap<String, String>();
                            String creds = String.format("%s:%s", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                            params.put("Authorization", auth);
                            return params;
                        }
                    };
                    // Uses the shared queue, so initialize must already have run. The request gets
                    // a single 10 s attempt and skips the cache.
                    transitionRequest.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
                    transitionRequest.setShouldCache(false);
                    sSharedInstance.mRequestQueue.add(transitionRequest);
                    String result;
                    try {
                        // Returns synchronously on success
                        result = future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Each failure is only logged; the transition is not retried.
                        bfgLog.e(TAG, "Dispatch for transition " + transitionId + "interrupted");
                    } catch (ExecutionException e) {
                        bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
                    } catch (TimeoutException e) {
                        bfgLog.e(TAG, "Dispatch of transition " + transitionId + "timed out");
                    }
                }

                @Override
                public void onError(Exception e) {
                    bfgLog.e(TAG, "Dispatch for transition " + transitionId + " failed due to " + e.getMessage());
                }
            });
        }
    };

    // Interstitial activity delegate methods

    @Override
    public void onPause() {
    }

    /**
     * Activity lifecycle callbacks need no handling in this manager.
     */
    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity activity) {
        // Only logs; the presentation is not ended.
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload) {
        // Posts the payload as a notification. A null payload or a missing notification center
        // sends nothing, and the presentation continues either way.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null && payload != null) {
            nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0);
        }
    }

    /**
     * Ignores null. A nonzero clicked flag records the tracking and reports onClicked for the
     * current placement, and every non-null record is logged.
     */
    private void handleTracking(bfgInterstitialTrackingParams tracking) {
        if (tracking != null) {
            if (tracking.clicked != 0) {
                mLastClickedParam = tracking;
                if (mPresentingListener != null) {
                    mPresentingListener.onClicked(mPresentingPlacement);
                }
            }
            bfgReporting.sharedInstance().logTracking(tracking);
        }
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        // Overlay events only log tracking; the presentation stays open.
        handleTracking(tracking);
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        // onDismissed is called before clearPresenting because clearPresenting nulls the listener
        // when no activity is attached.
        handleTracking(tracking);
        if (sSharedInstance.mPresentingListener != null) {
            sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement);
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        // Action handlers follow the same order: log tracking, perform the action, then end the
        // presentation.
        handleTracking(tracking);
        bfgManager.sharedInstance().navigateToURL(url);
        clearPresenting();
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        bfgManager.sharedInstance().showWebBrowser(url);
        clearPresenting();
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        // Opens the URL with ACTION_VIEW from the activity. If no app handles it, the failure is
        // logged and the presentation still ends.
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(deepLinkIntent);
        } catch (ActivityNotFoundException e) {
            bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);

        // Adds one identifying query parameter: the googleAid() value if present, else the unique
        // identifier; if neither exists, the URL is used unchanged.
        Uri uri = Uri.parse(url);
        String internalUrl = uri.toString();
        // Append identifying data onto the query of the URL
        if (bfgUtils.googleAid() != null) {
            internalUrl = uri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
        } else if (bfgUtils.getUniqueIdentifier() != null) {
            internalUrl = uri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
        } else {
            bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
        }
        ((bfgManagerInternal)bfgManager.sharedInstance()).navigateToURL(internalUrl, true);
        clearPresenting();
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        bfgManager.sharedInstance().navigateToURL(url);
        clearPresenting();
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);

        // The survey URL gets the Rave id, BFGUDID, play session id and unique identifier, plus
        // one advertising id.
        String raveID = bfgRave.sharedInstance().currentRaveId();
        String bfgUDID = bfgUtils.bfgUDID();
        String sessionID = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).playSessionId;
        String androidID = bfgUtils.getUniqueIdentifier();
        String googleAID = bfgUtils.googleAid();
        String amazonAID = bfgUtils.amazonAid();
        // The key and value are chosen together: the googleAdvertisingId key with its id when that
        // id is non-empty, otherwise the alternative key with the alternative id.
        String advertisingIDParam = TextUtils.isEmpty(googleAID) ? "amazonAdvertisingId" : "googleAdvertisingId";
        String advertisingID = TextUtils.isEmpty(googleAID) ? amazonAID : googleAID;
        Uri surveyURI = Uri.parse(url).buildUpon()
                .appendQueryParameter("raveID", raveID)
                .appendQueryParameter("BFGUDID", bfgUDID)
                .appendQueryParameter("sessionID", sessionID)
                .appendQueryParameter("androidId", androidID)
                .appendQueryParameter(advertisingIDParam, advertisingID)
                .build();

        bfgManager.sharedInstance().showWebBrowser(surveyURI.toString());
        clearPresenting();
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity activity, String skuId, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
        // When the purchase cannot start, it is logged, and the presentation ends in both cases.
        if (bfgPurchase.sharedInstance().canStartPurchase(skuId)) {
            bfgPurchase.sharedInstance().beginPurchase(skuId);
        } else {
            bfgLog.e(TAG, "Unable to start purchase for " + skuId);
        }
        clearPresenting();
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams tracking) {
        handleTracking(tracking);
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
        // Hands the transition id to TransitionDispatchService so the blocking POST runs off the
        // activity. The presentation continues.
        Intent serviceIntent = new Intent(activity, TransitionDispatchService.class);
        serviceIntent.setData(Uri.parse(transition.id));
        activity.startService(serviceIntent);
    }

    @Override
    public boolean isPresenting() {
        // True from the start of showPlacement, including while the scenario and images are still
        // loading, not only while the activity is visible.
        return mPresentingPlacement != null;
    }

    // placement provider methods

    @Override
    public void logPlacement(String placementName) {
        // In debug mode, the placement goes to the debug UI instead of being shown.
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
        } else {
            // While a Rave modal is showing, the placement is skipped rather than deferred.
            if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
            } else {
                // Deferral is enabled and no listener is passed, so a suppressed placement goes
                // back to the placements system and results are not reported.
                sSharedInstance.showPlacement(placementName, true, null);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled exactly when a game service id is available.
        return bfgGameTokenManager.getGameServiceId() != null;
    }

}
