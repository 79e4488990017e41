package com.telvator.bfglib;

/**
 * Tells the game that one of its downloads (component "game") changed status; the game observes
 * BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED and reads the details from bfgManagerInternal.getDownloadDb().
 */
public class bfgDownload {

	public static final String BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED = "BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED";

	public static void downloadStatusChanged() {
		// Delay 0 runs the observers on the calling thread before this returns.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED, null), 0);
	}
}
