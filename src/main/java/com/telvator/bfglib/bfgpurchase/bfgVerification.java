package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgSettings;

/**
 * Verification of a store's purchases. The mode comes from the "vmode" setting, which the startup
 * settings may override: 0 takes a paid purchase as it is, any other value checks it with the
 * store first.
 */
abstract class bfgVerification {

    private int mVMode;

    bfgVerification() {
        setVMode();
    }

    public void setVMode() {
        // Defaults to 1 when the setting is absent, so verification is on unless "vmode" is 0.
        mVMode = bfgSettings.getInteger("vmode", 1);
    }

    boolean isVerifying() {
        return mVMode != 0;
    }
}
