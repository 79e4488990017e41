// Stand-in for the attribution tracker SDK: it records events and identity links and hands the attribution to the handler.
package com.kochava.android.tracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attribution answered is the app's installer ("organic" when it was not installed from a
 * store), as JSON.
 */
public class Feature {

    private static final String TAG = "Feature";
    private static Handler sAttributionHandler = null;
    private static Feature sLast = null;

    private final String mAppId;
    private final List<String[]> mEvents = new ArrayList<String[]>();
    private final List<Map<String, String>> mIdentityLinks = new ArrayList<Map<String, String>>();

    public static void setAttributionHandler(Handler handler) {
        sAttributionHandler = handler;
    }

    /**
     * Unlike the real tracker, which asks its service, this stub builds the attribution from the
     * installer package name and posts it at once.
     */
    public Feature(Context context, HashMap<String, Object> data) {
        mAppId = (String) data.get("kochava_app_id");
        sLast = this;
        Log.d(TAG, "tracker for " + mAppId);
        if (Boolean.TRUE.equals(data.get("request_attribution")) && sAttributionHandler != null) {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            Bundle bundle = new Bundle();
            bundle.putString("attributionData", "{\"app_id\":\"" + mAppId + "\",\"attribution\":\"" + (installer != null ? installer : "organic") + "\"}");
            Message message = sAttributionHandler.obtainMessage();
            message.setData(bundle);
            sAttributionHandler.sendMessage(message);
        }
    }

    public void linkIdentity(Map<String, String> identities) {
        mIdentityLinks.add(new HashMap<String, String>(identities));
        Log.d(TAG, "identity " + identities);
    }

    /**
     * Only kept and logged here; the real tracker sends events to its service.
     */
    public void event(String key, String value) {
        mEvents.add(new String[] {key, value});
        Log.d(TAG, "event " + key + " = " + value);
    }

    /** The tracker made last, or null. */
    public static Feature last() {
        return sLast;
    }

    public String getAppId() {
        return mAppId;
    }

    public List<String[]> getEvents() {
        return mEvents;
    }

    public List<Map<String, String>> getIdentityLinks() {
        return mIdentityLinks;
    }
}
