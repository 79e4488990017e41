package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A placement's scenario as the scenario service sends it (parsed by Gson), plus the background
 * images downloaded for it.
 */
public class bfgInterstitialScenarioParam {

    public static class ClientProperties {
        // Margin around the overlays, in percent of the screen.
        public Integer gutterPercent;
    }

    public String id;
    public ClientProperties clientProperties;
    public String startTransitionId;
    public List<bfgInterstitialOverlayParam> overlays;
    public List<bfgInterstitialTransitionParam> transitions;

    // Downloaded images by URL; not part of the JSON.
    private transient Map<String, Bitmap> mImages = new HashMap<String, Bitmap>();

    /**
     * Built anew on each call, in list order; a later transition with the same id replaces an
     * earlier one. Throws if transitions is null.
     */
    public Map<String, bfgInterstitialTransitionParam> transitionMap() {
        Map<String, bfgInterstitialTransitionParam> map = new LinkedHashMap<String, bfgInterstitialTransitionParam>();
        for (bfgInterstitialTransitionParam transition : transitions) {
            map.put(transition.id, transition);
        }
        return map;
    }

    /**
     * Built anew on each call; a later overlay with the same id replaces an earlier one. Throws if
     * overlays is null.
     */
    public Map<String, bfgInterstitialOverlayParam> overlayMap() {
        Map<String, bfgInterstitialOverlayParam> map = new LinkedHashMap<String, bfgInterstitialOverlayParam>();
        for (bfgInterstitialOverlayParam overlay : overlays) {
            map.put(overlay.id, overlay);
        }
        return map;
    }

    public bfgInterstitialTransitionParam startTransition() {
        // Rebuilds the whole map on each call; null when no transition has the start id.
        return transitionMap().get(startTransitionId);
    }

    // Every background image URL, in overlay order.
    public List<String> allAssets() {
        // Landscape comes before portrait within an overlay, and duplicates stay. Example: two
        // overlays with both images give four URLs. Throws if an overlay has null assets.
        List<String> assets = new ArrayList<String>();
        for (bfgInterstitialOverlayParam overlay : overlays) {
            if (overlay.assets.HDL != null) {
                assets.add(overlay.assets.HDL.backgroundImageURL);
            }
            if (overlay.assets.HDP != null) {
                assets.add(overlay.assets.HDP.backgroundImageURL);
            }
        }
        return assets;
    }

    /**
     * A later image for the same URL replaces the earlier one.
     */
    public synchronized void cacheImage(String url, Bitmap image) {
        mImages.put(url, image);
    }

    public synchronized Bitmap getImage(String url) {
        return mImages.get(url);
    }

    /**
     * True when the interstitial screen can show the scenario: a start transition leading to an
     * overlay, every overlay with an image and a hitbox for each orientation it has, and every
     * transition with what its type needs.
     */
    public boolean conformsToRequirements() {
        // These null checks must come first because overlayMap() and startTransition() iterate
        // these lists.
        if (id == null || overlays == null || overlays.isEmpty() || transitions == null) {
            return false;
        }
        Map<String, bfgInterstitialOverlayParam> overlayMap = overlayMap();
        bfgInterstitialTransitionParam start = startTransition();
        // A null toOverlayId fails here, since the overlay loop below rejects overlays with a null
        // id.
        if (start == null || !overlayMap.containsKey(start.toOverlayId)) {
            return false;
        }
        for (bfgInterstitialTransitionParam transition : transitions) {
            if (transition.id == null || transition.type == null) {
                return false;
            }
            // && binds tighter than ||, so each line is one rule for one type. Other types need
            // only an id and a type.
            if (transition.type.equals("TRIGGER_OVERLAY") && !overlayMap.containsKey(transition.toOverlayId)
                    || transition.type.equals("TRIGGER_PURCHASE") && transition.sku == null
                    || transition.type.startsWith("OPEN_") && transition.triggerURL == null) {
                return false;
            }
        }
        for (bfgInterstitialOverlayParam overlay : overlays) {
            // At least one orientation is required, and each one present needs its URL.
            if (overlay.id == null || overlay.assets == null || overlay.hotspots == null
                    || overlay.assets.HDL == null && overlay.assets.HDP == null
                    || overlay.assets.HDL != null && overlay.assets.HDL.backgroundImageURL == null
                    || overlay.assets.HDP != null && overlay.assets.HDP.backgroundImageURL == null) {
                return false;
            }
            // An empty hotspot list passes; a hotspot needs a box only for the orientations the
            // overlay has.
            for (bfgInterstitialHotspotParam hotspot : overlay.hotspots) {
                if (hotspot.frames == null
                        || overlay.assets.HDL != null && hotspot.frames.HDL == null
                        || overlay.assets.HDP != null && hotspot.frames.HDP == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
