/*
 * Reports how the device reaches the internet and keeps a broadcast receiver that posts
 * BFG_REACHABILITY_CHANGED_NOTIFICATION when that value changes. The receiver is registered on the
 * first call, and again whenever the working context's application context differs from the one it
 * was registered on. sLastReachability is shared by the query and the receiver and holds the last
 * value seen.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Internet reachability: 0 not reachable, 1 through Wi-Fi or Ethernet, 2 through another
 * network. The first query starts watching connectivity and every change of the value posts
 * BFG_REACHABILITY_CHANGED_NOTIFICATION.
 */
public class bfgReachability {

    public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_REACHABILITY_CHANGED_NOTIFICATION";

    private static BroadcastReceiver sReceiver = null;
    private static Context sReceiverContext = null;
    private static int sLastReachability;

    public static synchronized int reachabilityForInternetConnection() {
        Context context = bfgManager.getWorkingContext().getApplicationContext();
        int reachability = reachability(context);
        if (sReceiverContext != context) {
            sReceiverContext = context;
            // Seeding with the current value means a connectivity broadcast that leaves the value
            // unchanged posts nothing.
            sLastReachability = reachability;
            sReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int now = reachability(context);
                    NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                    // While no notification center exists, nothing is posted and the last value is
                    // not updated.
                    if (now != sLastReachability && center != null) {
                        sLastReachability = now;
                        center.postNotification(NSNotification.notificationWithName(BFG_REACHABILITY_CHANGED_NOTIFICATION, null), 0);
                    }
                }
            };
            context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return reachability;
    }

    private static int reachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        int type = info.getType();
        // Any other connected network, such as mobile data, counts as 2.
        return (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) ? 1 : 2;
    }
}
