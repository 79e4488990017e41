/*
 * A lazily created singleton whose methods each queue one fixed-name event on
 * bfgKTCustomEventManager. Methods without an argument pass null fields. The others go through
 * send, which wraps their one argument in a single-entry map under "id" or "button". Nothing is
 * kept between calls.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's own events (menus, purchases, levels, mini games, achievements), each sent through
 * the reporting queue under its name; an argument goes with it as "id" (or "button").
 */
public class bfgGameReporting {

    private static bfgGameReporting sInstance = null;

    public static synchronized bfgGameReporting sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgGameReporting();
        }
        return sInstance;
    }

    public void logMainMenuShown() {
        // Null fields means the event carries only what queueEvent adds itself: name, time, device
        // id and session id.
        bfgKTCustomEventManager.queueEvent("main_menu_shown", null);
    }

    public void logOptionsShown() {
        bfgKTCustomEventManager.queueEvent("options_shown", null);
    }

    public void logPurchaseMainMenuShown() {
        bfgKTCustomEventManager.queueEvent("purchase_main_menu_shown", null);
    }

    public void logPurchaseMainMenuClosed() {
        bfgKTCustomEventManager.queueEvent("purchase_main_menu_closed", null);
    }

    public void logGameCompleted() {
        bfgKTCustomEventManager.queueEvent("game_completed", null);
    }

    public void logGameHintRequested() {
        bfgKTCustomEventManager.queueEvent("game_hint_requested", null);
    }

    public void logPurchasePayWallShown(String id) {
        // A null id still enters the map, but org.json's put removes a key given null, so the
        // event then has no "id" at all.
        send("purchase_paywall_shown", "id", id);
    }

    public void logIAPButtonTapped(int button) {
        // The int is boxed to an Integer by send's Object parameter and goes out as a JSON number.
        send("iap_button_tapped", "button", button);
    }

    public void logPurchasePayWallClosed(String id) {
        send("purchase_paywall_closed", "id", id);
    }

    public void logLevelStart(String id) {
        send("level_start", "id", id);
    }

    public void logLevelFinished(String id) {
        send("level_finished", "id", id);
    }

    public void logMiniGameStart(String id) {
        send("minigame_start", "id", id);
    }

    public void logMiniGameSkipped(String id) {
        send("minigame_skipped", "id", id);
    }

    public void logMiniGameFinished(String id) {
        send("minigame_finished", "id", id);
    }

    public void logAchievementEarned(String id) {
        send("achievement_earned", "id", id);
    }

    /**
     * A fresh map is built per call, so events never share field maps.
     */
    private static void send(String name, String key, Object value) {
        Map<String, Object> fields = new HashMap<String, Object>();
        // queueEvent writes these fields after its own keys, so a key named "event", "time",
        // "udid" or "session_id" would overwrite them.
        fields.put(key, value);
        bfgKTCustomEventManager.queueEvent(name, fields);
    }
}
