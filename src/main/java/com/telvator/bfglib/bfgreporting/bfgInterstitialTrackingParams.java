package com.telvator.bfglib.bfgreporting;

/**
 * One interstitial tracking event: an overlay shown or a hotspot transition clicked, within a
 * scenario.
 */
public class bfgInterstitialTrackingParams {
    public String scenarioId;
    /**
     * Counts sent as numbers. Fields left unset stay 0 or null, and the null ones are left out of
     * the event.
     */
    public int clicked;
    public int shown;
    public String overlayId;
    public String hotspotTransitionId;

    public bfgInterstitialTrackingParams(String scenarioId) {
        this.scenarioId = scenarioId;
    }
}
