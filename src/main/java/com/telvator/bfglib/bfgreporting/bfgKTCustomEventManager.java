package com.telvator.bfglib.bfgreporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The event queue every reporting class sends through. Events wait in the queue until they are
 * posted, as one batch, to the reporting URL (setting "bfg_reporting_url"); a batch that fails
 * goes back to the front and is sent again with the next event or when the service starts.
 */
public class bfgKTCustomEventManager extends Service {

    private static final String TAG = "bfgKTCustomEventManager";
    private static final String DEFAULT_REPORTING_URL = "https://reporting.vendor.example/events/v1";

    /**
     * Guarded by its own lock; sSending and sGeneration change only while holding it.
     */
    static final List<JSONObject> sQueue = new ArrayList<JSONObject>();
    /**
     * True while one batch is out, so only one POST is in flight at a time.
     */
    static boolean sSending = false;
    /** Counts clears, so the answer to a batch sent before a clear is dropped. */
    private static int sGeneration = 0;

    /** Queues the event with the device, session and time; fields may be null. */
    public static void queueEvent(String name, Map<String, ?> fields) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            // The device's wall clock in milliseconds.
            event.put("time", System.currentTimeMillis());
            event.put("udid", bfgUtils.bfgUDID());
            // Null values remove their key in JSONObject, so a missing session id or udid is left
            // out, not sent as null.
            event.put("session_id", bfgSettings.get("session_id"));
            if (fields != null) {
                for (Map.Entry<String, ?> field : fields.entrySet()) {
                    event.put(field.getKey(), field.getValue());
                }
            }
        } catch (JSONException e) {
            // A failed put still queues the event with whatever fields were added.
            bfgLog.e(TAG, "Cannot build event " + name, e);
        }
        synchronized (sQueue) {
            sQueue.add(event);
        }
        sendQueue();
    }

    /** Sends what is queued unless a batch is on its way or there is no context yet. */
    static void sendQueue() {
        Context context = bfgManager.getBaseContext();
        final List<JSONObject> batch;
        final int generation;
        synchronized (sQueue) {
            // With no context yet, events stay queued until a later event or the service start
            // calls this again.
            if (context == null || sSending || sQueue.isEmpty()) {
                return;
            }
            // A copy, so events queued while the batch is out go to the next one.
            batch = new ArrayList<JSONObject>(sQueue);
            sQueue.clear();
            sSending = true;
            // Captured with the batch, so an answer arriving after a clear is recognised and
            // dropped.
            generation = sGeneration;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("events", new JSONArray(batch));
        } catch (JSONException e) {
            bfgLog.e(TAG, "Cannot build batch", e);
        }
        String url = bfgSettings.getString("bfg_reporting_url", DEFAULT_REPORTING_URL);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                batchDone(generation, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bfgLog.w(TAG, "Events not sent, kept for later: " + error);
                batchDone(generation, batch);
            }
        });
        // Event posts are never answered from the disk cache.
        request.setShouldCache(false);
        bfgVolley.getInstance(context).addToRequestQueue(request);
    }

    static void clear() {
        synchronized (sQueue) {
            sQueue.clear();
            // Allows a new send at once, even while the old batch is still out.
            sSending = false;
            ++sGeneration;
        }
    }

    private static void batchDone(int generation, List<JSONObject> failed) {
        boolean more;
        synchronized (sQueue) {
            // The batch belongs to a cleared queue, so it is neither requeued nor followed by a
            // send.
            if (generation != sGeneration) {
                return;
            }
            sSending = false;
            if (failed != null) {
                // Put back at the front to keep order: failed [a, b] with c queued meanwhile gives
                // [a, b, c].
                sQueue.addAll(0, failed);
            }
            more = failed == null && !sQueue.isEmpty();
        }
        // Events queued while the batch was out follow at once; after a failure they wait.
        if (more) {
            sendQueue();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendQueue();
        // Sticky, so the system restarts the service after a kill and the queue is sent again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
