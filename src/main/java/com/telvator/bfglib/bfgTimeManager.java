package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

/**
 * The SDK's clock. No time server is configured, so the adjusted clock is the device clock;
 * each time the SDK sets it up, NOTIFICATION_TIME_MANAGER_DID_UPDATE is posted from the main looper (after
 * the rest of the SDK setup has registered its observers).
 */
public class bfgTimeManager {

    public static final String NOTIFICATION_TIME_MANAGER_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

    private static bfgTimeManager sSharedInstance = null;

    /**
     * Creates the instance at once, but posts the update later, so observers registered later in
     * the same main-thread pass still receive it.
     */
    public static void initialize() {
        sharedInstance();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                if (center != null) {
                    center.postNotification(NSNotification.notificationWithName(NOTIFICATION_TIME_MANAGER_DID_UPDATE, null), 0);
                }
            }
        });
    }

    /**
     * Synchronized so threads racing on the first call still share one instance.
     */
    public static synchronized bfgTimeManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgTimeManager();
        }
        return sSharedInstance;
    }

    public Date adjustedDate() {
        return adjustedDate(new Date().getTime());
    }

    /**
     * Returns the given time unchanged, since no offset is kept.
     */
    public Date adjustedDate(long millis) {
        return new Date(millis);
    }
}
