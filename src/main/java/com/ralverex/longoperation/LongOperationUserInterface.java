package com.ralverex.longoperation;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * A full-screen overlay shown over the game while a long operation runs.
 */
public interface LongOperationUserInterface {

    /**
     * isToFade chooses a fade instead of an instant change.
     */
    void Show(Activity parentActivity, ViewGroup parentView, boolean isToFade);

    void Hide(boolean isToFade);

    boolean IsVisible();
}
