package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Owns the device's SDK id ("BFGUDID", 40 hex digits). On every app resume it makes sure the id
 * exists and then announces it with BFUDID_NOTIFICATION_UPDATED.
 */
public class bfgUDIDManager {

    public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
    /**
     * An absent setting reads as this default, so an absent id and a stored NO_UDID both get a
     * fresh one.
     */
    private static final String NO_UDID = "0000000000000000000000000000000000000000";

    private static bfgUDIDManager sSharedInstance = null;
    /**
     * Bound to the main looper, so the update is always posted on the main thread, whichever
     * thread calls.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized bfgUDIDManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgUDIDManager();
        }
        return sSharedInstance;
    }

    public static synchronized void destroy() {
        if (sSharedInstance != null) {
            // Drops a pending update, so nothing is announced after destroy.
            sSharedInstance.mHandler.removeCallbacksAndMessages(null);
            sSharedInstance = null;
        }
    }

    /**
     * Creates and stores the id when there is none. The update is posted from the main looper,
     * after the resume that called this has stored its session.
     */
    public void sendDeviceInfoParameters() {
        if (bfgSettings.getString("BFGUDID", NO_UDID).equals(NO_UDID)) {
            bfgSettings.set("BFGUDID", newUDID());
            // Written at once, so the new id survives a process kill before the next save.
            bfgSettings.write();
        }
        // Posted on every call, even when the id already existed.
        mHandler.post(new Runnable() {
            public void run() {
                NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                if (center != null) {
                    center.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
                }
            }
        });
    }

    /** SHA-1 of a random UUID, as 40 hex digits. */
    private static String newUDID() {
        try {
            // SHA-1 gives 20 bytes, hence 40 hex digits. A failure here (algorithm or charset
            // missing) is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(UUID.randomUUID().toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps the leading zero and treats the byte as unsigned: 0x0a gives "0a",
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
