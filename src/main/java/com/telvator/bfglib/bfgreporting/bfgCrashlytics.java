package com.telvator.bfglib.bfgreporting;

import com.crashlytics.android.Crashlytics;

/**
 * Hands the SDK's keys (device id, session id, SDK version) to the crash reporter, so a crash
 * report carries them.
 */
public class bfgCrashlytics {

    private static bfgCrashlytics sInstance = null;

    public static void initialize() {
        sharedInstance();
    }

    public static synchronized bfgCrashlytics sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgCrashlytics();
        }
        return sInstance;
    }

    /** Nothing is kept while the crash reporter is not started. */
    public void setString(String key, String value) {
        // Without a started reporter the key is dropped rather than queued for later.
        if (Crashlytics.getInstance() != null) {
            Crashlytics.setString(key, value);
        }
    }
}
