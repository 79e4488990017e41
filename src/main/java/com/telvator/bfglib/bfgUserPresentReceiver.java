package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while a resume waits behind the keyguard; when the user unlocks, the app resumes
 * with its root activity.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
        // Ignores any other action, and does nothing once the manager is gone.
        if (manager != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // Resumes with the parent view controller as the root activity.
            manager.attemptToResumeApplication(bfgManager.getParentViewController());
        }
    }
}
