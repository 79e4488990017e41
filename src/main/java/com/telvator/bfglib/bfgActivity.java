package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's activities: forwards the lifecycle to bfgManager, which tracks every
 * activity to decide app-level resume and pause.
 */
public class bfgActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each hook calls super first, so bfgManager sees the activity after the platform's own
        // step.
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        bfgManager.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bfgManager.stop(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy also runs when the activity is recreated after a configuration change, so
        // activityFinished is called then too.
        super.onDestroy();
        bfgManager.activityFinished(this);
    }
}
