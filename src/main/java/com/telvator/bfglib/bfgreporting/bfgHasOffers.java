package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Mobile app tracking custom events (such as the D1 and D3 retention events), sent through the
 * reporting queue while the "hasoffers" settings window is open.
 */
public class bfgHasOffers {

    private static bfgHasOffers sInstance = null;

    public static void initialize() {
        sharedInstance();
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public static synchronized bfgHasOffers sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgHasOffers();
        }
        return sInstance;
    }

    public boolean isEnabled() {
        // The cast needs "hasoffers" to be stored as a Hashtable; when it is absent the channel is
        // off.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("hasoffers");
        // The window's start and end keys take the same date text as bfgVendorSettings.
        return settings != null && bfgUtils.isDateEnabled((String) settings.get("start_datetime"), (String) settings.get("end_datetime"));
    }

    public void logMobileAppTrackingCustomEvent(String eventName) {
        if (isEnabled()) {
            Map<String, Object> fields = new HashMap<String, Object>();
            // The channel tag is the only field sent with the event.
            fields.put("channel", "hasoffers");
            bfgKTCustomEventManager.queueEvent(eventName, fields);
        }
    }
}
