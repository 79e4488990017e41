package com.telvator.bfglib;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Local notifications bring the player back to the game. Once the game runs, the ones already
 * shown are done with, so starting removes them.
 */
public class bfgLocalNotificationManager {

    private static Context sContext = null;

    /**
     * cancelAll() removes every notification this app has posted, not only local ones.
     */
    public static void initializeWithContext(Context context) {
        // The application context keeps the static field from holding an Activity.
        sContext = context.getApplicationContext();
        ((NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void destroy() {
        sContext = null;
    }
}
