package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

/**
 * Base of the pack's full-screen scenes. The XML's "handleBack" tap goes to onBackPressed unless
 * a scene registers its own listener (or null) under that name.
 */
public abstract class ModalWindowScene extends BigFishDialogScene {

    public ModalWindowScene(Activity activity) {
        super(activity);
        addOnTapListener("handleBack", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Closes the scene; its listener hears canceled unless the scene has reported a result
     * already.
     */
    public void finish(boolean canceled) {
        close(canceled);
    }

    public void clearFocus() {
        View focused = getSceneView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden by the scene view's window token. It does nothing when no
        // keyboard is up.
        imm.hideSoftInputFromWindow(getSceneView().getWindowToken(), 0);
    }

    /** Gives the button's background a darker pressed state and a faded disabled state. */
    public void generateDefaultImageStates(Button button) {
        Drawable background = button.getBackground();
        // With no background, or one that can't be copied, the button is left unchanged.
        if (background == null || background.getConstantState() == null) {
            return;
        }
        // mutate gives each copy its own state, so the filter and alpha don't change the original
        // background or each other.
        Drawable pressed = background.getConstantState().newDrawable().mutate();
        // This lays 96/255 (about 38%) black over the drawn pixels only. SRC_ATOP keeps
        // transparent areas transparent.
        pressed.setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        Drawable disabled = background.getConstantState().newDrawable().mutate();
        // 128/255 makes the disabled copy about half opaque.
        disabled.setAlpha(128);
        StateListDrawable states = new StateListDrawable();
        // The first matching state wins, so the empty default state must come last.
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
        states.addState(new int[0], background);
        button.setBackground(states);
    }
}
