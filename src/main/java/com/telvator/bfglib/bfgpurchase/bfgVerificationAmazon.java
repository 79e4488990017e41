/*
 * Lazily creates the single Amazon-store verifier. Its inherited constructor reads the mode once.
 */
package com.telvator.bfglib.bfgpurchase;

/** Verification of the Amazon store's purchases (see bfgVerification). */
public class bfgVerificationAmazon extends bfgVerification {

    private static bfgVerificationAmazon sInstance = null;

    private bfgVerificationAmazon() {
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized bfgVerificationAmazon sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationAmazon();
        }
        return sInstance;
    }
}
