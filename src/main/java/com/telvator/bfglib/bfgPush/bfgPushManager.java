/*
 * Listens for the "BFG_OPENED_VIA_PUSH" notification and queues a "push_opened" custom event, with
 * the push's tracking value, for each one. initialize creates the single instance and registers it
 * as observer; destroy unregisters it and drops the instance.
 */
package com.telvator.bfglib.bfgPush;

import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the sessions that a push notification opened ("BFG_OPENED_VIA_PUSH"), with the push's
 * tracking payload, through the reporting queue.
 */
public class bfgPushManager {

    private static bfgPushManager sInstance = null;

    public static synchronized void initialize() {
        if (sInstance == null) {
            sInstance = new bfgPushManager();
        }
        // The selector string is the name of the handler method below.
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_opened_via_push", "BFG_OPENED_VIA_PUSH", null);
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance = null;
        }
    }

    public void notification_opened_via_push(NSNotification notification) {
        Map<String, Object> fields = new HashMap<String, Object>();
        // The notification's object is cast to a Bundle. With no object, the event is queued
        // without fields; a Bundle without "tracking" gives a null value.
        Bundle payload = (Bundle) notification.getObject();
        if (payload != null) {
            fields.put("tracking", payload.getString("tracking"));
        }
        bfgKTCustomEventManager.queueEvent("push_opened", fields);
    }
}
