/*
 * Scene base that shows Android alert dialogs over the scene's activity. It offers error dialogs
 * titled with the localized "Error" and the messages joined, plain messages, OK/Cancel choices and
 * two fixed localized errors. Every variant goes through showDialog, which records whether the
 * positive button was pressed. When the dialog closes, showDialog reports that to an optional
 * DismissHandler.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import co.midalor.sdk.ui.xmlscene.XMLScene;

/**
 * Scene base with the pack's alert dialogs. A DismissHandler hears when its dialog closes:
 * canceled is false only when the OK button closed it.
 */
public abstract class BigFishDialogScene extends XMLScene {

    public interface DismissHandler {
        void onDismiss(boolean canceled);
    }

    public BigFishDialogScene(Activity activity) {
        super(activity);
    }

    /** One dialog titled "Error" with every message on its own line. */
    public void showErrorAlertDialog(CharSequence... messages) {
        // The cast makes the null handler explicit, so the call goes to the overload that takes a
        // DismissHandler.
        showErrorAlertDialog((DismissHandler) null, messages);
    }

    public void showErrorAlertDialog(DismissHandler onDismiss, CharSequence... messages) {
        showDialog(getLocalizedString("Error"), TextUtils.join("\n", messages), onDismiss, "OK", null);
    }

    public void showMessageAlertDialog(CharSequence message) {
        showDialog(null, message, null, "OK", null);
    }

    public void showOkCancelDialog(DismissHandler onDismiss, String okLabel, String cancelLabel, CharSequence message) {
        showDialog(null, message, onDismiss, okLabel, cancelLabel);
    }

    public void showServerUnavailableDialog() {
        showErrorAlertDialog(getLocalizedString("BFServerUnavailableStr"));
    }

    public void showNoConnectionDialog() {
        showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
    }

    private void showDialog(CharSequence title, CharSequence message, final DismissHandler onDismiss, String okLabel, String cancelLabel) {
        // A one-element array lets the click listener change a value that the dismiss listener
        // reads later. It starts true, so any close other than the positive button reports
        // canceled.
        final boolean[] canceled = { true };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canceled[0] = false;
                    }
                });
        if (cancelLabel != null) {
            // With a null listener the negative button just closes the dialog, which still reaches
            // the dismiss listener with canceled true.
            builder.setNegativeButton(cancelLabel, null);
        }
        AlertDialog dialog = builder.create();
        // Without a handler, no dismiss listener is set and the dialog only shows.
        if (onDismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The positive button's click listener runs before the dialog dismisses, so
                    // canceled[0] is already false here when OK closed it.
                    onDismiss.onDismiss(canceled[0]);
                }
            });
        }
        dialog.show();
    }
}
