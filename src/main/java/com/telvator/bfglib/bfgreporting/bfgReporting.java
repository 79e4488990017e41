/*
 * A lazily created singleton that builds field maps for SDK-level events and queues them on
 * bfgKTCustomEventManager. Session events read their values from the manager's public fields.
 * destroy drops both the instance and every unsent event.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The SDK's own events: session start and end, install, dashboard skipped for no connection,
 * errors and interstitial tracking. All go through the bfgKTCustomEventManager queue.
 */
public class bfgReporting {

    private static bfgReporting sInstance = null;

    public static void initialize() {
        sharedInstance();
    }

    /** Events not sent yet are dropped with the SDK. */
    public static synchronized void destroy() {
        sInstance = null;
        // clear also bumps the queue's generation, so a batch in flight at that moment has its
        // answer ignored and is not requeued even if it failed.
        bfgKTCustomEventManager.clear();
    }

    public static synchronized bfgReporting sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgReporting();
        }
        return sInstance;
    }

    public void sendSessionStartEvent() {
        Map<String, Object> fields = new HashMap<String, Object>();
        // The manager must exist and be a bfgManagerInternal; otherwise the cast or the field
        // reads below throw.
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        fields.put("start_type", manager.sessionStartType);
        fields.put("play_session_id", manager.playSessionId);
        bfgKTCustomEventManager.queueEvent("session_start", fields);
    }

    public void sendSessionEnd() {
        Map<String, Object> fields = new HashMap<String, Object>();
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        fields.put("end_event", manager.sessionEndEvent);
        // Playtime is the stored "game_playtime", or 0 if it was never stored.
        fields.put("playtime", bfgSettings.getLong("game_playtime", 0));
        bfgKTCustomEventManager.queueEvent("session_end", fields);
    }

    public void logInstallEvent() {
        bfgKTCustomEventManager.queueEvent("install", null);
    }

    public void recordGDNNoInternet() {
        // This per-session counter is added to the stored "gdn_no_internet" total and reset to 0
        // by bfgReportingInternal.updateGDNStats, for example 2 skips plus a stored 5 gives 7.
        bfgReportingInternal.sGDNNoInternet++;
        bfgKTCustomEventManager.queueEvent("gdn_no_internet", null);
    }

    public void logGenericError(String name, Hashtable<String, Object> dict) {
        // The dict goes in unchanged, so the same key-collision rule applies: its entries are
        // written after the standard keys and replace any they share.
        bfgKTCustomEventManager.queueEvent(name, dict);
    }

    public void logTracking(bfgInterstitialTrackingParams tracking) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("scenario_id", tracking.scenarioId);
        fields.put("overlay_id", tracking.overlayId);
        fields.put("hotspot_transition_id", tracking.hotspotTransitionId);
        // Both counters are ints boxed into the map. Overlay or hotspot ids left null are dropped
        // by org.json, so the event then carries only the ids that were set.
        fields.put("shown", tracking.shown);
        fields.put("clicked", tracking.clicked);
        bfgKTCustomEventManager.queueEvent("interstitial_tracking", fields);
    }
}
