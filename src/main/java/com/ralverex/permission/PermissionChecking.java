/*
 * Checks and requests the storage-write runtime permission for one activity.
 * requestWriteExternalStorage keeps the callback and asks the system. The activity must forward
 * its onRequestPermissionsResult here; this matches the request code, clears the stored callback
 * and reports whether the first result was granted.
 */
package com.ralverex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permissions of the game's activity. A request is answered through its callback once
 * the activity passes on the result.
 */
public class PermissionChecking {

    public interface PermissionCheckingCallback {
        void onCheckCompleted(boolean isGranted);
    }

    /**
     * Request code that ties the system's answer to the request made here.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    private final Activity _activity;
    private PermissionCheckingCallback _callback;

    public PermissionChecking(Activity activity) {
        _activity = activity;
    }

    public static boolean checkWriteExternalStorage(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestWriteExternalStorage(PermissionCheckingCallback callback) {
        _callback = callback;
        _activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /** Called from the activity's onRequestPermissionsResult. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and an answer with no pending request, are ignored.
        if (requestCode != REQUEST_WRITE_EXTERNAL_STORAGE || _callback == null) {
            return;
        }
        // The field is cleared before the call, so the callback may start a new request and a
        // repeated answer is dropped; an empty grantResults counts as denied.
        PermissionCheckingCallback callback = _callback;
        _callback = null;
        callback.onCheckCompleted(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
