package com.telvator.bfglib.bfgpurchase;

/**
 * The store purchase layer. One instance exists for the build's store (see
 * bfgPurchaseInternal.initialize); its outcome goes out as the NOTIFICATION_* names below, with
 * the product id as the object.
 */
public abstract class bfgPurchase {

    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";

    /**
     * Null until bfgPurchaseInternal.initialize and again after destroy; callers must check.
     */
    protected static bfgPurchase sSharedInstance = null;

    /**
     * Not synchronized; it only reads the field set by initialize.
     */
    public static bfgPurchase sharedInstance() {
        return sSharedInstance;
    }

    /** "Google" or "Amazon", always the literal itself. */
    public abstract String getAppstoreName();

    /**
     * False for an empty sku or while a purchase is running.
     */
    public abstract boolean canStartPurchase(String sku);

    public abstract void beginPurchase(String sku);

    public abstract void restorePurchases();
}
