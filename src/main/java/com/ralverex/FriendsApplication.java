/*
 * Application that stores itself in a static field when created. GamePreferences can then read
 * build-time flags from resources through a static call, with no Context passed in.
 */
package com.ralverex;

import android.app.Application;
import android.content.res.Resources;

/**
 * The game's application; it gives the native side the game preferences set in res/values.
 */
public class FriendsApplication extends Application {

    private static FriendsApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static GamePreferences GetGamePreferences() {
        // Builds a new wrapper on each call. This needs onCreate to have run, because sInstance is
        // null before then.
        return new GamePreferences(sInstance.getResources());
    }

    /**
     * Each getter reads its resource on every call rather than caching it.
     */
    public static class GamePreferences {

        private final Resources _resources;

        GamePreferences(Resources resources) {
            _resources = resources;
        }

        public boolean IsFullGame() {
            return _resources.getBoolean(R.bool.is_full_game);
        }

        public boolean IsDebugDefined() {
            return _resources.getBoolean(R.bool.is_debug_defined);
        }

        public boolean IsEnabledCryptedSavefiles() {
            return _resources.getBoolean(R.bool.is_enabled_crypted_savefiles);
        }

        public int GetScriptPackingMode() {
            return _resources.getInteger(R.integer.script_packing_mode);
        }
    }
}
