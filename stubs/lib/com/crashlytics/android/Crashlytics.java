// Stand-in for the crash-report kit: it records the user identifier and keys a report would carry, and logs them.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static String sUserIdentifier = null;
    private static final Map<String, String> sKeys = new HashMap<String, String>();

    /** The kit Fabric started, or null before that. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /**
     * Only kept and logged here; the real kit sends the identifier and keys with its crash
     * reports.
     */
    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
        Log.d(TAG, "user " + identifier);
    }

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
        Log.d(TAG, key + " = " + value);
    }
}
