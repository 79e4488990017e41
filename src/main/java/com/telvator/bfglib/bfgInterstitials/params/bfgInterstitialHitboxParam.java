package com.telvator.bfglib.bfgInterstitials.params;

/**
 * The box of a hotspot, in pixels of the overlay's background image.
 */
public class bfgInterstitialHitboxParam {
    /**
     * Plain public fields, filled by Gson along with the rest of the scenario JSON.
     */
    public int x1;
    public int y1;
    public int x2;
    public int y2;
}
