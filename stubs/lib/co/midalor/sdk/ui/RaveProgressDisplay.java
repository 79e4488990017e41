// Stand-in for the sign-in service SDK: a progress dialog over the current activity.
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import co.midalor.sdk.MidaLor;

public class RaveProgressDisplay {
    private ProgressDialog mDialog;

    public interface CancelHandler {
        void onCancel();
    }

    public void show(String message, final CancelHandler cancelHandler) {
        dismiss();
        Activity activity = MidaLor.getManager().getCurrentActivity();
        if (activity == null) {
            return;
        }
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage(message);
        mDialog.setCancelable(cancelHandler != null);
        if (cancelHandler != null) {
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelHandler.onCancel();
                }
            });
        }
        mDialog.show();
    }

    public void setMessage(String message) {
        if (mDialog != null) {
            mDialog.setMessage(message);
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
