/*
 * Cocos2d-x activity that creates the loading-animation UI and the permission checker, which it
 * hands out through its overrides. It starts the bfgManager SDK with itself and forwards each
 * lifecycle step to that SDK. Create, start and resume reach the SDK after the superclass step;
 * pause, stop and destroy reach it before, so the SDK sees the game come up last and go down
 * first.
 */
package com.ralverex;

import android.os.Bundle;

import com.ralverex.bigfish.BigFishController;
import com.ralverex.longoperation.LoadingAnimationUserInterface;
import com.ralverex.longoperation.LongOperationUserInterface;
import com.ralverex.permission.PermissionChecking;
import com.telvator.bfglib.bfgManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: the game's activity. It starts the SDK with itself as the root activity and
 * tells the SDK about each step of its lifecycle.
 */
public class FriendsActivity extends Cocos2dxActivity {

    private LongOperationUserInterface _longOperationUI;
    private PermissionChecking _permissionChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _longOperationUI = new LoadingAnimationUserInterface();
        _permissionChecking = new PermissionChecking(this);

        // The SDK is initialized with this activity before the controller is fetched, because
        // BigFishController binds to bfgManager.sharedInstance() and registers itself with it.
        bfgManager.initializeWithActivity(this, savedInstanceState);
        bfgManager.activityCreated(this);
        // The return value is dropped; the call makes sure a controller exists for the current SDK
        // instance, so its delegate and notification observers are registered.
        BigFishController.GetInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bfgManager.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause() {
        bfgManager.pause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        bfgManager.stop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        bfgManager.activityFinished(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass handles the results first, then the permission checker gets the same
        // arguments.
        _permissionChecking.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionChecking getPermissionChecking() {
        return _permissionChecking;
    }

    @Override
    public LongOperationUserInterface getLongOperationUI() {
        return _longOperationUI;
    }
}
