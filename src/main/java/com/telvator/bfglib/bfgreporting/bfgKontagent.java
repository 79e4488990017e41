/*
 * A singleton observer that queues a "kt_session_start" event on each "bfg_app_resume"
 * notification, but only while the "kontagent" settings window is open. initialize creates and
 * registers it, and destroy unregisters and drops it.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Session events for the "kontagent" analytics channel: each app resume inside the channel's
 * settings window queues one, with the channel's app version and api key.
 */
public class bfgKontagent {

    private static bfgKontagent sInstance = null;

    /**
     * The null check keeps repeated initialize calls from registering twice, which would queue
     * each session event twice.
     */
    public static synchronized void initialize() {
        if (sInstance == null) {
            sInstance = new bfgKontagent();
            // The string names the handler method below; the two must stay in step.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_app_resume", "bfg_app_resume", null);
        }
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            // Unregistering first means a later resume notification cannot reach the dropped
            // instance.
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance = null;
        }
    }

    public void notification_app_resume(NSNotification notification) {
        // The setting must be a Hashtable; any other type makes this cast throw.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("kontagent");
        if (settings != null && bfgUtils.isDateEnabled((String) settings.get("start_datetime"), (String) settings.get("end_datetime"))) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("channel", "kontagent");
            // Reads the keys "appVersion" and "api_key1" as spelled; a missing key gives null,
            // which org.json leaves out of the event.
            fields.put("app_version", settings.get("appVersion"));
            fields.put("api_key", settings.get("api_key1"));
            bfgKTCustomEventManager.queueEvent("kt_session_start", fields);
        }
    }
}
