/*
 * Lazily creates the single Google-store verifier. Its inherited constructor reads the mode once.
 */
package com.telvator.bfglib.bfgpurchase;

/** Verification of the Google store's purchases (see bfgVerification). */
public class bfgVerificationGoogle extends bfgVerification {

    private static bfgVerificationGoogle sInstance = null;

    private bfgVerificationGoogle() {
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized bfgVerificationGoogle sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgVerificationGoogle();
        }
        return sInstance;
    }
}
