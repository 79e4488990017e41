package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of placement providers. A placement event goes to every enabled provider that is
 * not presenting; while placements are suppressed, a provider may defer one, and the deferred
 * placements are logged again, in order, once the suppression is lifted.
 */
public class bfgPlacementsInternal {

    private static final String TAG = "bfgPlacements";

    public interface PlacementProvider {
        void onPause();
        void onResume(Activity activity);
        boolean isPresenting();
        void logPlacement(String placementName);
        boolean isEnabled();
    }

    /**
     * Registration order is the delivery order.
     */
    private static final List<PlacementProvider> sProviders = new ArrayList<PlacementProvider>();
    /**
     * Keyed by placement name. Deferring a name again replaces its provider but keeps its first
     * position, since LinkedHashMap keeps insertion order on re-put.
     */
    private static final Map<String, PlacementProvider> sDeferred = new LinkedHashMap<String, PlacementProvider>();
    private static boolean sSuppressPlacement = false;
    private static boolean sDebugMode = false;

    /** Starts with no providers, nothing deferred or suppressed; debug mode from setting "placements_debug". */
    public static void initialize() {
        // Calling initialize() again drops every registered provider and deferred placement before
        // the manager registers again.
        sProviders.clear();
        sDeferred.clear();
        sSuppressPlacement = false;
        sDebugMode = bfgSettings.getBoolean("placements_debug", false);
        // Providers register themselves here.
        com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager.initialize();
    }

    public static void registerProvider(PlacementProvider provider) {
        // Duplicates are ignored, so no provider gets an event twice.
        if (!sProviders.contains(provider)) {
            sProviders.add(provider);
        }
    }

    public static void onResume(Activity activity) {
        // Iterating a copy lets a provider register another during the callback without a
        // ConcurrentModificationException.
        for (PlacementProvider provider : new ArrayList<PlacementProvider>(sProviders)) {
            provider.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        for (PlacementProvider provider : new ArrayList<PlacementProvider>(sProviders)) {
            provider.onPause();
        }
    }

    public static boolean getSuppressPlacement() {
        return sSuppressPlacement;
    }

    /** Lifting the suppression replays the deferred placements. */
    static void setSuppressPlacement(boolean suppress) {
        sSuppressPlacement = suppress;
        if (!suppress && !sDeferred.isEmpty()) {
            // Copy and clear before replaying, so a placement deferred again during the replay
            // lands in the fresh map and is neither lost nor a concurrent modification.
            Map<String, PlacementProvider> deferred = new LinkedHashMap<String, PlacementProvider>(sDeferred);
            sDeferred.clear();
            for (Map.Entry<String, PlacementProvider> entry : deferred.entrySet()) {
                bfgLog.d(TAG, "Replaying deferred placement " + entry.getKey());
                // The replay goes straight to the deferring provider, skipping the isEnabled() and
                // isPresenting() checks of logPlacement().
                entry.getValue().logPlacement(entry.getKey());
            }
        }
    }

    /** A placement deferred twice is replayed once. */
    public static void deferPlacement(String placementKey, PlacementProvider provider) {
        sDeferred.put(placementKey, provider);
    }

    public static boolean getDebugMode() {
        return sDebugMode;
    }

    static void logPlacement(String placementName) {
        for (PlacementProvider provider : new ArrayList<PlacementProvider>(sProviders)) {
            // Disabled or presenting providers miss the event; any deferral is up to each
            // provider.
            if (provider.isEnabled() && !provider.isPresenting()) {
                provider.logPlacement(placementName);
            }
        }
    }
}
