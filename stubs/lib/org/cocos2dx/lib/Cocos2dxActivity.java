// Stand-in for the game engine's activity base (cocos2d-x): the game view, its text field, dialogs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralverex.longoperation.LongOperationUserInterface;
import com.ralverex.permission.PermissionChecking;

/**
 * The game's activity: a top layout holding the game view and the text field the game edits
 * through. The game supplies its permission checking and its long-operation overlay.
 */
public abstract class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext;

    private FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Cocos2dxActivity getActivity() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        mFrameLayout = new FrameLayout(this);
        Cocos2dxEditText editText = new Cocos2dxEditText(this);
        mFrameLayout.addView(editText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Unlike cocos2d-x, which gives its GL view a Cocos2dxRenderer here, this view gets no
        // renderer, so no frames are drawn.
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mGLSurfaceView.setCocos2dxEditText(editText);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public ViewGroup getTopLayout() {
        return mFrameLayout;
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void setKeepScreenOn(boolean value) {
        if (value) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public abstract PermissionChecking getPermissionChecking();

    public abstract LongOperationUserInterface getLongOperationUI();
}
