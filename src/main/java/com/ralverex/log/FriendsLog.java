package com.ralverex.log;

import android.util.Log;

/**
 * The game's log; every line goes to the system log under the caller's tag.
 */
public class FriendsLog {

    /**
     * Every level passes straight to android.util.Log with no filtering of its own.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
