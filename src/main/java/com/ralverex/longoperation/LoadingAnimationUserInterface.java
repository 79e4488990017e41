package com.ralverex.longoperation;

import com.ralverex.graphics.PointInt;

import org.cocos2dx.lib.R;

/**
 * The game's loading overlay: a main image with an animated frame strip on top of it.
 */
public class LoadingAnimationUserInterface extends LoadingAnimationUserInterfaceBase {

    public LoadingAnimationUserInterface() {
        _drawableMainResourceId = R.drawable.loading_main;
        _drawableAnimationResourceId = R.drawable.loading_animation;
        // Size of one cell in the animation strip, before any scaling.
        _animationFrameOriginalSize = new PointInt(64, 64);
        _animationImageDPositionFromTopLeft = new PointInt(168, 118);
        _animationImageUserScale = 1.0f;
        _animationFps = 12;
        // An angle of 0 leaves the frames unrotated.
        _animationAngleInDegrees = 0;
    }
}
