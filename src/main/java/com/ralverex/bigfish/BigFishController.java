/*
 * Bridges the bfgManager SDK and the native game. One controller, tied to the SDK instance current
 * when it was built, registers as the SDK's pause/resume delegate and as an observer of SDK
 * notifications. It turns each of these into a BigFishNativeBridge call. The second argument of
 * each addObserver call names the method of this class that matches a notification, so renaming
 * one of those methods needs its string changed too. The controller also toggles placement
 * suppression and owns the purchase controller.
 */
package com.ralverex.bigfish;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSplash;
import com.ralverex.log.FriendsLog;

/**
 * The game's side of the SDK: main-menu ads, purchases, and the SDK's messages passed on to the
 * native game through the bridge (which queues them for the GL thread).
 */
public class BigFishController implements bfgManagerPauseResumeDelegate {

    private static final String TAG = "BigFishController";
    public static final String PLACEMENT_MAIN_MENU = "main_menu";

    private static BigFishController sInstance;

    private final bfgManager _manager;
    private final BigFishPurchaseController _purchaseController = new BigFishPurchaseController();

    /** One controller per SDK start: after the SDK is set up again a new one joins it. */
    public static BigFishController GetInstance() {
        // A new controller is built when bfgManager.sharedInstance() no longer matches the one the
        // current controller holds; otherwise the same controller is returned and nothing is
        // registered again.
        if (sInstance == null || sInstance._manager != bfgManager.sharedInstance()) {
            sInstance = new BigFishController();
        }
        return sInstance;
    }

    private BigFishController() {
        _manager = bfgManager.sharedInstance();
        // All registration happens here in the constructor, so it runs once per controller, and
        // GetInstance keeps repeated calls from adding duplicates.
        bfgManager.addPauseResumeDelegate(this);

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        center.addObserver(this, "notification_continue", bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
        center.addObserver(this, "notification_main_menu", bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
        // Restores are handled like purchases: both success notifications go to one handler, and
        // both failure notifications below go to the failure handler.
        center.addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        center.addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        center.addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        center.addObserver(this, "notification_purchase_failed", "NOTIFICATION_RESTORE_FAILED", null);
        center.addObserver(this, "notification_newsletter_sent", bfgSplash.BFGSPLASH_NOTIFICATION_NEWSLETTER_SENT, null);
    }

    /** The main menu is up: placements may show again, starting with the main menu's own. */
    public void StartAds() {
        // Suppression is lifted first, then the main-menu placement is logged.
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
        bfgPlacements.sharedInstance().logPlacement(PLACEMENT_MAIN_MENU);
    }

    public void StopAds() {
        // Stays in effect until StartAds lifts it again.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
    }

    public BigFishPurchaseController GetPurchaseController() {
        return _purchaseController;
    }

    @Override
    public void bfgManagerShouldPauseGame() {
        // An SDK pause maps to the native focus-loss call, and an SDK resume maps to focus gain
        // with false.
        BigFishNativeBridge.NativeFocusLost();
    }

    @Override
    public void bfgManagerShouldResumeGame() {
        BigFishNativeBridge.NativeFocusGain(false);
    }

    public void notification_continue(NSNotification notification) {
        FriendsLog.d(TAG, "Game start");
        // The SDK's cold-start notification is what tells the native side to start the game.
        BigFishNativeBridge.NativeGameAppStart();
    }

    public void notification_main_menu(NSNotification notification) {
        BigFishNativeBridge.NativeOnGDNMainMenuPressed();
    }

    public void notification_purchase_succeeded(NSNotification notification) {
        FriendsLog.d(TAG, "Purchase completed");
        BigFishNativeBridge.NativeOnPurchaseCompleted();
    }

    public void notification_purchase_failed(NSNotification notification) {
        FriendsLog.d(TAG, "Purchase failed");
        BigFishNativeBridge.NativeOnPurchaseFailed();
    }

    public void notification_newsletter_sent(NSNotification notification) {
        BigFishNativeBridge.NativeOnISPlashSubscriptionCompleted();
    }
}
