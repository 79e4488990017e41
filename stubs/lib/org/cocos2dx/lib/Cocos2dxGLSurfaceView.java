// Stand-in for the game engine's GL view (cocos2d-x): a plain view that knows the game's text field.
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/** The view the engine draws in; the frames come from the native renderer, so nothing is drawn here. */
public class Cocos2dxGLSurfaceView extends View {

    /**
     * A plain View, unlike the cocos2d-x class, which is a GLSurfaceView, so it has no GL thread
     * or queueEvent.
     */
    private Cocos2dxEditText mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxEditText getCocos2dxEditText() {
        return mCocos2dxEditText;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mCocos2dxEditText = editText;
    }
}
