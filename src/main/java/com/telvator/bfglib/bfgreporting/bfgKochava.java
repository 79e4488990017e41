/*
 * Wraps the Kochava tracker behind a lazily created singleton that listens for UDID and
 * startup-settings notifications. Each notification runs setup, which builds the tracker when the
 * date window from the "kochava" settings is open, then sends any events that sendEvent queued
 * while no tracker existed. Identity links pair the UDID with a Rave ID, using a default when the
 * Rave ID is empty. Attribution replies from the SDK are posted again through the notification
 * center under a fixed name.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class that interfaces to the Kochava analytics SDK.
 */
public class bfgKochava
{
    //
    //Public Interface
    //

    /** String value of notification name used to post Kochava attribution information to the notification center. **/
    public static final String BFG_KOCHAVA_ATTRIBUTION_NOTIFICATION = "bfgKochavaAttribution";

    public static synchronized bfgKochava sharedInstance()
    {
        // Observers are registered only by the call that creates the instance; later calls just
        // return it.
        if( mSharedInstance == null )
        {
            mSharedInstance = new bfgKochava();
            NSNotificationCenter.defaultCenter().addObserver(mSharedInstance,
                                                             "notification_bfgudid_updated",
                                                             "BFUDID_NOTIFICATION_UPDATED",
                                                             null);
            NSNotificationCenter.defaultCenter().addObserver(mSharedInstance,
                                                             "notification_startup_settings_updated",
                                                             "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED",
                                                             null);
        }
        return mSharedInstance;
    }
    
    public static void initialize()
    {
        sharedInstance();
    }

    public static synchronized void destroy()
    {
        if(mSharedInstance != null)
        {
            NSNotificationCenter.defaultCenter().removeObserver(mSharedInstance);
            mSharedInstance = null;
        }
        // The queue is static, so it is cleared even when no instance exists, and any events still
        // queued are dropped.
        mEventQueue.clear();
    }

    public Object getKochavaSetting(String key, Object defaultValue)
    {
        Object retValue = defaultValue;
        Hashtable<String,Object> kochavaSetting = (Hashtable<String,Object>)bfgSettings.get("kochava");
        // Returns defaultValue when the "kochava" table is absent or holds no value for the key.
        if( kochavaSetting != null && kochavaSetting.get(key) != null )
        {
            retValue = kochavaSetting.get(key);
        }
        return retValue;
    }

    private void setup()
    {
        if( isEnabled() )
        {
            String currentAppID = (String) getKochavaSetting("app_id", null);
            boolean isDebugEnabled = (boolean)getKochavaSetting("debug", false);
            // Rebuilds only when there is no tracker yet, or when the configured app id is
            // non-null and differs from the one in use. With "a" stored and "b" in settings it
            // rebuilds; a null setting keeps the current tracker.
            if( mTracker == null || (currentAppID != null && !currentAppID.equals(mKochavaAppID)) )
            {
                mKochavaAppID = currentAppID;

                // Create identity link with bfgUDID and RaveID
                Map<String, String> identityLink = new HashMap<String, String>();
                String bfgUDID = bfgUtils.bfgUDID();
                if (!TextUtils.isEmpty(bfgUDID))
                {
                    identityLink.put("bfgUDID", bfgUDID);
                }
                String raveID = bfgRaveInternal.sharedInstance().raveId();
                // A null or empty Rave ID is replaced by the default, so the link map always
                // carries a RaveID entry.
                if (TextUtils.isEmpty(raveID)) { raveID = bfgRaveInternal.DEFAULT_RAVE_ID; }
                identityLink.put("RaveID", raveID);

                // Pass the app id also at initialize, so events go into the proper tracking.

                // Set the callback before the creating the tracker, so we do not miss any first responses
                Handler attrCallback = new Handler()
                {
                    public void handleMessage( Message msg )
                    {
                        String attributionDataString = null;

                        attributionDataString = msg.getData().getString("attributionData");
                        NSNotification attributionNotification =
                                NSNotification.notificationWithName(BFG_KOCHAVA_ATTRIBUTION_NOTIFICATION, attributionDataString);

                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null)
                        {
                            // The SDK's attribution string becomes the notification object and is
                            // posted with a zero delay.
                            nc.postNotification(attributionNotification, 0L);
                        }
                    }
                };

                Feature.setAttributionHandler(attrCallback);

                HashMap<String, Object> dataMap = new HashMap<String, Object>();

                dataMap.put("kochava_app_id", mKochavaAppID);
                dataMap.put("request_attribution", true);
                mTracker = new Feature (bfgManager.getBaseContext(), dataMap);

                mTracker.linkIdentity(identityLink);
            }
            // Runs on every enabled setup, even when the current tracker is kept, so events queued
            // before the tracker existed are sent in the order they arrived.
            runEventQueue();

        }
    }

    public boolean isEnabled()
    {
        String beginDateString = (String) getKochavaSetting("start_datetime", null);
        String endDateString = (String) getKochavaSetting("end_datetime", null);
        return bfgUtils.isDateEnabled(beginDateString, endDateString);
    }

    /**
     * Sends an event to the Kochava Analytics SDK.
     * @param  key      The name of the action from the client.
     * @param  value    The string value associated with the event.
     */
    public void sendEvent(String key, String value)
    {
        // While the date window is closed, the event is dropped rather than queued.
        if(isEnabled())
        {
            if(mTracker == null)
            {
                mEventQueue.add(new KeyValuePair(key, value));
            }
            else
            {
                // Sending the queued events first keeps them ahead of this one.
                runEventQueue();
                mTracker.event(key, value);
            }
        }
    }

    private void runEventQueue()
    {
        // Each pair is removed as soon as it is sent. The LinkedBlockingQueue iterator is weakly
        // consistent, so removing entries inside the loop does not throw
        // ConcurrentModificationException.
        for(KeyValuePair kvp : mEventQueue)
        {
            mTracker.event(kvp.key, kvp.value);
            mEventQueue.remove(kvp);
        }
    }

    //
    // Notification Handlers
    //

    public void notification_startup_settings_updated( NSNotification notification )
    {
        setup();
    }

    public void notification_bfgudid_updated( NSNotification notification )
    {
        // setup may create the tracker here, so the null check below can pass on the same call.
        setup();
        if( isEnabled() )
        {
            // link the bfgUDID in here as well
            String bfgudid = (String) bfgSettings.get("BFGUDID");
            // Links only when a tracker exists and the stored UDID is present and differs from the
            // fixed string.
            if(mTracker != null && bfgudid != null && !bfgudid.equals("0000000000000000000000000000000000000000"))
            {
                Map<String, String> data = new HashMap<String, String>();
                data.put("BFGUDID", bfgudid);
                String raveID = bfgRaveInternal.sharedInstance().raveId();
                if (TextUtils.isEmpty(raveID)) { raveID = bfgRaveInternal.DEFAULT_RAVE_ID; }
                data.put("RaveID", raveID);

                mTracker.linkIdentity(data);
            }
        }
    }

    //
    // Singleton
    //

    private bfgKochava() {}

    //
    //Data Members
    //

    /** The singleton instance of the bfgKochava object for this process. */
    private static bfgKochava mSharedInstance = null;
    private String mKochavaAppID = null;
    private Feature mTracker = null;

    public static class KeyValuePair
    {
        public String key = null;
        public String value = null;

        public KeyValuePair(String inputKey, String inputValue)
        {
            key = inputKey;
            value = inputValue;
        }
    }

    /**
     * Static and shared by every instance, unlike mTracker, so a recreated singleton starts with
     * no tracker and queues events again until setup runs.
     */
    private static LinkedBlockingQueue<KeyValuePair> mEventQueue = new LinkedBlockingQueue<KeyValuePair>();

    private static final String TAG = "bfgKochava";
}
