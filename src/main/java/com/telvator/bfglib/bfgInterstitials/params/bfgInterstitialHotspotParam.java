package com.telvator.bfglib.bfgInterstitials.params;

/**
 * A tappable area of an overlay, one box per orientation, and the transition a tap performs.
 */
public class bfgInterstitialHotspotParam {

    /**
     * HDP is the portrait box and HDL the landscape box; the scenario conforms only if each
     * orientation the overlay has an image for has its box.
     */
    public static class Frames {
        public bfgInterstitialHitboxParam HDP;
        public bfgInterstitialHitboxParam HDL;
    }

    public Frames frames;
    public String transitionId;
}
