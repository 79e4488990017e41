package com.ralverex.bigfish;

import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.ralverex.log.FriendsLog;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The full-game unlock through the SDK's purchase layer; its outcome comes back as the purchase
 * notifications BigFishController passes on to the game.
 */
public class BigFishPurchaseController {

    private static final String TAG = "BigFishPurchaseController";
    /**
     * The product bought when StartPurchase gets a null productId.
     */
    public static final String PRODUCT_FULL_GAME = "com.ralverex.fullgame";

    /**
     * Starts buying the product (the full game when null); offline, with isCheckConnection, only
     * the no-connection dialog shows.
     */
    public void StartPurchase(boolean isCheckConnection, String productId) {
        // Without isCheckConnection the purchase begins whether or not the device is online.
        if (isCheckConnection && !CheckForInternetConnectionAndShowDialog()) {
            return;
        }
        String sku = (productId != null) ? productId : PRODUCT_FULL_GAME;
        // When the SDK refuses to start, the only result is a log warning; this method posts
        // nothing.
        if (bfgPurchase.sharedInstance().canStartPurchase(sku)) {
            FriendsLog.d(TAG, "StartPurchase " + sku);
            bfgPurchase.sharedInstance().beginPurchase(sku);
        } else {
            FriendsLog.w(TAG, "Purchase can't start: " + sku);
        }
    }

    /** Asks the store for the purchases made before, e.g. on another device. */
    public void RestorePurchase(boolean isCheckConnection) {
        if (isCheckConnection && !CheckForInternetConnectionAndShowDialog()) {
            return;
        }
        FriendsLog.d(TAG, "RestorePurchase");
        bfgPurchase.sharedInstance().restorePurchases();
    }

    /** True when online; offline it shows the no-connection dialog and returns false. */
    public static boolean CheckForInternetConnectionAndShowDialog() {
        // Any nonzero reachability value counts as online; only 0 shows the dialog.
        if (bfgReachability.reachabilityForInternetConnection() != 0) {
            return true;
        }
        // The title and message are looked up by resource name.
        Cocos2dxActivity.getActivity().showDialog(bfgUtils.getStringFromRes("no_connection_title"),
                bfgUtils.getStringFromRes("no_connection"));
        return false;
    }
}
