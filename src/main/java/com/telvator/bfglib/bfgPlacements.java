package com.telvator.bfglib;

/**
 * The public side of placements: the game (and the SDK's own screens) log placement events and
 * suppress placements while something else is on screen.
 */
public class bfgPlacements {

    private static bfgPlacements sInstance = null;

    /**
     * Created lazily; synchronized so concurrent first calls get one instance.
     */
    public static synchronized bfgPlacements sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPlacements();
        }
        return sInstance;
    }

    /**
     * Passing false replays deferred placements, so one may be shown during this call.
     */
    public void setSuppressPlacement(boolean suppress) {
        bfgPlacementsInternal.setSuppressPlacement(suppress);
    }

    public void logPlacement(String placementName) {
        bfgPlacementsInternal.logPlacement(placementName);
    }
}
