package com.telvator.bfglib.bfgInterstitials.params;

import java.util.List;

/**
 * One screen of a scenario: its background image per orientation, its hotspots and the metadata
 * delivered as payload.
 */
public class bfgInterstitialOverlayParam {

    public static class Asset {
        public String backgroundImageURL;
    }

    // Landscape (HDL) and portrait (HDP) images; either may be missing.
    public static class Assets {
        public Asset HDL;
        public Asset HDP;
    }

    /**
     * Key of overlayMap() and the target of a transition's toOverlayId; must be non-null for the
     * scenario to conform.
     */
    public String id;
    public String immutableId;
    // JSON text handed to the game when a payload transition is taken.
    public String metadata;
    public Assets assets;
    /**
     * Must be non-null for the scenario to conform, but may be empty.
     */
    public List<bfgInterstitialHotspotParam> hotspots;
}
