package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgSettings;

/**
 * Verification of the Amazon store's purchases. The mode comes from the "vmode" setting, which the
 * startup settings may override: 0 takes a paid purchase as it is, any other value checks it
 * with the store first.
 */
public class bfgVerificationAmazon {

    private static bfgVerificationAmazon sInstance = null;
    private int mVMode;

    private bfgVerificationAmazon() {
        setVMode();
    }

    public static synchronized bfgVerificationAmazon sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationAmazon();
        }
        return sInstance;
    }

    public void setVMode() {
        mVMode = bfgSettings.getInteger("vmode", 1);
    }

    boolean isVerifying() {
        return mVMode != 0;
    }
}
