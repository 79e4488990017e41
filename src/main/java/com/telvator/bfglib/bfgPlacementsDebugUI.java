/*
 * In placement debug mode, a logged placement is not shown at once: a dialog on the parent
 * activity asks the tester first. Show hands the name to the interstitial manager, and Skip drops
 * the placement.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;

/**
 * In placement debug mode a logged placement is not shown at once: the tester is asked whether to
 * show it.
 */
public class bfgPlacementsDebugUI {

    public static void requestPlacementHandlingUserInput(final String placementName) {
        final Activity activity = bfgManager.getParentViewController();
        // Without a parent activity there is nowhere to show the dialog, so the placement is
        // dropped without being shown.
        if (activity == null) {
            return;
        }
        // Dialogs must be built on the UI thread, so this posting lets the method be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle("Placement")
                        .setMessage(placementName)
                        .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bfgInterstitialManager.showPlacement(placementName, null);
                            }
                        })
                        .setNegativeButton("Skip", null)
                        .show();
            }
        });
    }
}
