package com.telvator.bfglib.bfgpurchase;

import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.billing.BillingStandIn;

import java.util.List;

/**
 * The purchase flow on the store's billing service: started, then verified when the verifier's
 * mode asks for it, then succeeded or failed.
 */
public class bfgPurchaseInternal extends bfgPurchase {

    private static final String TAG = "bfgPurchase";
    private static final String DEFAULT_SUPPORT_URL = "https://support.vendor.example/VAR_LANGUAGE/VAR_BUNDLE_ID";

    private final String mAppstoreName;
    private boolean mPurchasing = false;

    protected bfgPurchaseInternal(String appstoreName) {
        mAppstoreName = appstoreName;
    }

    /** "amazon" (any case) gives the Amazon store; every other name the Google one. */
    public static void initialize(String appStoreName) {
        // Any other value, null included, selects Google.
        if ("amazon".equalsIgnoreCase(appStoreName)) {
            sSharedInstance = new bfgPurchaseInternal("Amazon");
            // Rereads "vmode", which may have been overridden since the verifier was first
            // created.
            bfgVerificationAmazon.sharedInstance().setVMode();
        } else {
            sSharedInstance = new bfgPurchaseGoogle();
            bfgVerificationGoogle.sharedInstance().setVMode();
        }
    }

    public void destroy() {
        sSharedInstance = null;
    }

    @Override
    public String getAppstoreName() {
        return mAppstoreName;
    }

    /** The support page (setting "bfg_support_url"), telling it the store. */
    public String getSupportURL() {
        // The store is appended lower-cased, e.g. "…?store=google".
        return bfgSettings.getString("bfg_support_url", DEFAULT_SUPPORT_URL) + "?store=" + mAppstoreName.toLowerCase();
    }

    @Override
    public boolean canStartPurchase(String sku) {
        return !TextUtils.isEmpty(sku) && !mPurchasing;
    }

    @Override
    public void beginPurchase(String sku) {
        // Set before the started notification, so an observer calling canStartPurchase gets false.
        mPurchasing = true;
        post(NOTIFICATION_PURCHASE_STARTED, sku);
        boolean paid = BillingStandIn.purchase(sku);
        if (paid && isVerifying()) {
            post(NOTIFICATION_VERIFICATION_STARTED, sku);
            // With verification on, a paid purchase counts only if the store also lists the sku as
            // owned.
            paid = BillingStandIn.ownedProducts().contains(sku);
        }
        bfgLog.d(TAG, "Purchase of " + sku + (paid ? " succeeded" : " failed"));
        // Cleared before the final notification, so an observer may start the next purchase.
        mPurchasing = false;
        post(paid ? NOTIFICATION_PURCHASE_SUCCEEDED : NOTIFICATION_PURCHASE_FAILED, sku);
    }

    /** Each product the store lists as owned is restored; with none the restore failed. */
    @Override
    public void restorePurchases() {
        List<String> owned = BillingStandIn.ownedProducts();
        if (owned.isEmpty()) {
            // With nothing owned, one failure goes out, with null as the object.
            post(NOTIFICATION_RESTORE_FAILED, null);
        }
        for (String sku : owned) {
            post(NOTIFICATION_RESTORE_SUCCEEDED, sku);
        }
    }

    /** Whether paid purchases are checked with the store (the "vmode" setting). */
    protected boolean isVerifying() {
        // Default for the Amazon store; bfgPurchaseGoogle asks the Google verifier instead.
        return bfgVerificationAmazon.sharedInstance().isVerifying();
    }

    private static void post(String name, String sku) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, sku), 0);
    }
}
