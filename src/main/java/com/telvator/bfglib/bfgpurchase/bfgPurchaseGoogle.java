package com.telvator.bfglib.bfgpurchase;

/**
 * The Google store's purchase layer; its purchases are checked by bfgVerificationGoogle.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal {

    bfgPurchaseGoogle() {
        // The store name, also sent lower-cased as the support URL's "store" value.
        super("Google");
    }

    @Override
    protected boolean isVerifying() {
        // Overrides the base class, which asks the Amazon verifier.
        return bfgVerificationGoogle.sharedInstance().isVerifying();
    }
}
