package com.telvator.bfglib.bfgInterstitials.params;

/**
 * What a hotspot tap (or the start of a scenario) does: close, show another overlay, buy, or open
 * a URL of one of several kinds.
 */
public class bfgInterstitialTransitionParam {

    // One value per store.
    public static class StoreValues {
        /**
         * Only sku or triggerURL as a whole is checked for null; either store value may still be
         * null.
         */
        public String play;
        public String amazon;
    }

    public String id;
    public String immutableId;
    /**
     * Compared as plain strings: "TRIGGER_OVERLAY", "TRIGGER_PURCHASE" and any "OPEN_" prefix have
     * extra requirements.
     */
    public String type;
    public String toOverlayId;
    public StoreValues sku;
    public StoreValues triggerURL;
    // Reported to the transitions service when taken.
    public boolean tracked;
    // Delivers the overlay's metadata to the game when taken.
    public boolean payload;

    public boolean triggersPayload() {
        return payload;
    }

    public boolean isTracked() {
        return tracked;
    }
}
