/*
 * Lazily builds one process-wide Volley request queue. The queue caches on disk under "volley" in
 * the app's cache directory and sends over HurlStack, and callers add requests to it.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley request queue for the process, with its cache in the app's cache dir and
 * HttpURLConnection for the network.
 */
public class bfgVolley {

    private static bfgVolley sInstance = null;
    private final RequestQueue mRequestQueue;

    private bfgVolley(Context context) {
        // Using the application context means only the first caller's context matters; later
        // getInstance calls ignore theirs.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        // start() launches the queue's dispatcher threads; without it added requests would never
        // run.
        mRequestQueue.start();
    }

    /**
     * Synchronized so two threads racing here cannot build two queues.
     */
    public static synchronized bfgVolley getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new bfgVolley(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
