/*
 * Shows a loading overlay: a main image centred in the parent and scaled to a 768-pixel-high
 * design resolution, with an animation image placed over it. The layout is inflated into the
 * parent view on the first Show. Container sizes exist only after the first layout pass, so a
 * one-shot global-layout listener runs Init, which loads bitmaps, computes positions through
 * CalculatedValues and builds the frame updater. Until then, Show and Hide only record the
 * requested state in _isVisible. While the overlay is visible, a Timer ticks every 16 ms and posts
 * frame updates to the UI thread. Subclasses supply resource ids, sizes, scale, fps and angle
 * through the protected fields.
 */
package com.ralverex.longoperation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralverex.graphics.ImageAnimationUpdater;
import com.ralverex.graphics.ImageHelper;
import com.ralverex.graphics.PointInt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.R;

public abstract class LoadingAnimationUserInterfaceBase implements LongOperationUserInterface {

    private static final String TAG = "LoadingAnimationUserInterfaceBase";

    protected PointInt _animationImageDPositionFromTopLeft; //!< Position of animation image relative to the main image
    // Image size for animation frames (before applying user scale)
    protected PointInt _animationFrameOriginalSize;
    protected float _animationImageUserScale;   // Image user scale
    protected int _animationFps;    // Fps of animation
    protected float _animationAngleInDegrees;   // Rotation angle in degrees
    @DrawableRes
    protected int _drawableMainResourceId;    // Id of drawable for main image
    @DrawableRes
    protected int _drawableAnimationResourceId;   // Id of drawable for animation image
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; only the delayed visibility changes use it.
     */
    private final Handler _handler = new Handler();

    /**
     * Also serves as the "already inflated" flag: Show builds the layout only while this is null.
     */
    private Activity _parentActivity;
    private ViewGroup _parentView;
    private FrameLayout _frameLayout;
    private ImageView _imageMain;
    protected ImageView _imageAnimation;
    private ImageAnimationUpdater _animationUpdater;
    protected final CalculatedValues _calculated = new CalculatedValues();
    /**
     * Set by Init after the first layout pass; until then UpdateVisibility returns early, so
     * visibility requests only change _isVisible.
     */
    private boolean _isInited;
    /**
     * Requested state, which can differ from the view's actual visibility while a fade-out is
     * still pending.
     */
    private boolean _isVisible;
    /**
     * Non-null while the animation is ticking; UpdateVisibility compares its presence with
     * _isVisible to spot a stale state.
     */
    private Timer _timerUpdate;

    protected LoadingAnimationUserInterfaceBase() {
    }

    /**
     * Must run after layout so _frameLayout has a real width and height. The main-image values
     * come first because the animation layout reads designResolutionScale and imageMainLocation.
     */
    private void Init() {
        _isInited = true;

        Bitmap bitmapMain = ImageHelper.GetBitmapFromResources(
                _parentView.getContext(), _drawableMainResourceId);
        _imageMain.setImageBitmap(bitmapMain);

        // Calculate and set main image layout parameters
        _calculated.CalculateImageMainValues(bitmapMain);
        ImageHelper.UpdateImageViewLayout(_imageMain, _calculated.imageMainLocation,
                _calculated.imageMainRealSize);

        InitImageAnimationLayout();

        ArrayList<Drawable> animationFrames = ImageHelper.CreateFrames(
                _parentView.getContext(), _drawableAnimationResourceId, _animationFrameOriginalSize,
                null, _animationAngleInDegrees);
        _animationUpdater = new ImageAnimationUpdater(_imageAnimation, animationFrames,
                animationFrames.size(), _animationFps);
    }

    /**
     * Hook for subclasses: returning false turns Show and Hide into no-ops.
     */
    protected boolean IsEnabled() {
        return true;
    }

    /**
     * Overridable, for example to position the animation with
     * CalculateImageAnimationLocationFromCenter instead of the top-left offset.
     */
    protected void InitImageAnimationLayout() {
        // Calculate and set animation image layout parameters
        _calculated.CalculateImageAnimationRealSize();
        _calculated.CalculateImageAnimationLocation();

        ImageHelper.UpdateImageViewLayout(_imageAnimation, _calculated.imageAnimationLocation,
                _calculated.imageAnimationRealSize);
    }

    @Override
    public void Show(Activity parentActivity, ViewGroup parentView, boolean isToFade) {
        if (!IsEnabled()) {
            return;
        }

        // Only the first call creates the layout; later calls reuse it and ignore the new
        // parentActivity and parentView.
        if (_parentActivity == null) {
            _parentActivity = parentActivity;
            _parentView = parentView;
            LayoutInflater layoutInflater = parentActivity.getLayoutInflater();

            // Create and add layout to container
            _frameLayout =
                    (FrameLayout)layoutInflater.inflate(
                            R.layout.layout_loading_animation, null, false);
            _parentView.addView(_frameLayout);

            // Get layout children
            _imageMain = (ImageView)_frameLayout.findViewById(R.id.imageMain);
            _imageAnimation = (ImageView)_frameLayout.findViewById(R.id.imageTop);

            _frameLayout.setVisibility(View.VISIBLE);

            // Subscribe to layout draw
            ViewTreeObserver observer = _frameLayout.getViewTreeObserver();
            // Fires after the first layout pass; until then the SetLayoutVisible call below only
            // stores the request.
            observer.addOnGlobalLayoutListener(new GlobalLayout(isToFade));
        }
        SetLayoutVisible(true, isToFade);
    }

    @Override
    public void Hide(boolean isToFade) {
        if (!IsEnabled()) {
            return;
        }

        SetLayoutVisible(false, isToFade);
    }

    @Override
    public boolean IsVisible() {
        return IsLayoutVisible();
    }

    private void SetLayoutVisible(boolean isVisible, boolean isToFade) {
        _isVisible = isVisible;
        UpdateVisibility(isToFade);
    }

    private void UpdateVisibility(boolean isToFade) {
        if (!_isInited || _frameLayout == null || _imageMain == null || _imageAnimation == null) {
            return;
        }

        int newVisibility = (_isVisible ? View.VISIBLE : View.GONE);
        boolean isNeedUpdateVisibility = (_frameLayout.getVisibility() != newVisibility);

        // View visibility alone can match while the timer state is stale. For example, Hide with
        // fade cancels the timer but leaves the view VISIBLE for 400 ms; a Show in that window
        // must still restart the timer and fade in.
        if (_isVisible && _timerUpdate == null || !_isVisible && _timerUpdate != null) {
            isNeedUpdateVisibility = true;
        }

        if (!isNeedUpdateVisibility) {
            return;
        }

        if (_isVisible) {
            // TimerTask runs on the timer's own thread; Update hops to the UI thread before
            // touching views.
            _timerUpdate = new Timer();
            _timerUpdate.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Update();
                }
            }, 16,16);
        } else {
            if (_timerUpdate != null) {
                _timerUpdate.cancel();
            }
            _timerUpdate = null;
        }

        if (isToFade) {
            if (_isVisible) {
                UpdateLayoutVisibility(0);
                // Resumes a partial fade: alpha 0.3 left by an interrupted fade-out fades in from
                // 0.3, while a near-opaque view (alpha 0.9 or more) restarts from 0 for a full
                // fade-in.
                float fromAlpha = (_frameLayout.getAlpha() < 0.9 ? _frameLayout.getAlpha() : 0);
                ImageHelper.StartViewAlphaAnimation(_frameLayout, 400, fromAlpha, 1);
            } else {
                ImageHelper.StartViewAlphaAnimation(_frameLayout, 400, _frameLayout.getAlpha(), 0);
                // GONE is applied after the same 400 ms as the fade, so the view disappears when
                // the fade ends.
                UpdateLayoutVisibility(400);
            }
        } else {
            // Opaque at once, whatever alpha an earlier fade left.
            ImageHelper.StartViewAlphaAnimation(_frameLayout, 0, 1, 1);
            UpdateLayoutVisibility(0);
        }
    }


    /**
     * When _imageMain is set, _frameLayout was set before it in Show, so the second check cannot
     * hit a null.
     */
    private boolean IsLayoutVisible() {
        return _imageMain != null && _frameLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Called from the timer thread every 16 ms and once directly after Init; it skips work while
     * the layout is GONE.
     */
    private void Update() {
        if (!_isInited ||  _frameLayout == null) {
            return;
        }

        if (!IsLayoutVisible()) {
            return;
        }

        // Update animation
        _parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_animationUpdater != null) {
                    _animationUpdater.Update();
                }
            }
        });
    }

    private void UpdateLayoutVisibility(long delayInMs) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                int newVisibility = (_isVisible ? View.VISIBLE : View.GONE);
                _frameLayout.setVisibility(newVisibility);
            }
        };

        // Drops any pending delayed GONE, so an earlier fade-out cannot hide an overlay that was
        // shown again. It clears every message on this handler, not just that runnable.
        _handler.removeCallbacksAndMessages(null);
        if (delayInMs == 0) {
            r.run();
        } else {
            _handler.postDelayed(r, delayInMs);
        }
    }

    private class GlobalLayout implements ViewTreeObserver.OnGlobalLayoutListener {

        private final boolean _isToFade;

        public GlobalLayout(boolean isToFade) {
            _isToFade = isToFade;
        }

        /**
         * The listener is removed first, so Init runs only once even though layout passes repeat.
         * Update then draws a frame without waiting for the first timer tick.
         */
        public void onGlobalLayout() {
            RemoveOnGlobalLayout(_frameLayout);
            Init();
            UpdateVisibility(_isToFade);
            Update();
        }

        @SuppressLint("NewApi")
        public void RemoveOnGlobalLayout(FrameLayout container) {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    protected class CalculatedValues {
        /** Scaling for design resolution height of 768 */
        public float designResolutionScale;

        public PointInt parentSize;     // Size of image container
        public PointInt imageMainOriginalSize;  // Original size of main image
        public PointInt imageMainRealSize;  // Scaled size of main image
        public PointInt imageMainLocation;  // Position of main image

        // Size of animation image (before rotate)
        public PointInt imageAnimationRealSize;
        public PointInt imageAnimationLocation;    // Position of animation image (before rotate)

        /**
         * Example: a 1080x1920 portrait container is swapped to 1920x1080, giving a scale of
         * 1080/768 = 1.40625. A 400x200 bitmap becomes 562x281, placed at ((1920-562)/2,
         * (1080-281)/2) = (679, 399).
         */
        public void CalculateImageMainValues(Bitmap bitmapMain) {
            parentSize =
                    new PointInt(_frameLayout.getWidth(), _frameLayout.getHeight());
            // Treat the container as landscape
            if (parentSize.X < parentSize.Y) {
                parentSize = new PointInt(parentSize.Y, parentSize.X);
            }
            designResolutionScale = parentSize.Y / 768.0f;

            // Calculate and set main image layout parameters
            imageMainOriginalSize = new PointInt(bitmapMain.getWidth(), bitmapMain.getHeight());
            imageMainRealSize = new PointInt(
                    (int)(imageMainOriginalSize.X * designResolutionScale),
                    (int)(imageMainOriginalSize.Y * designResolutionScale));
            imageMainLocation = new PointInt(
                    (parentSize.X - imageMainRealSize.X)/2,
                    (parentSize.Y - imageMainRealSize.Y)/2);
        }

        /**
         * Both the design scale and the user scale apply, truncated to int: a 64x64 frame with
         * user scale 0.5 at scale 1.40625 becomes 45x45.
         */
        public void CalculateImageAnimationRealSize() {
            imageAnimationRealSize =
                    // Scale frame size for design resolution
                    new PointInt(
                            (int)(_animationFrameOriginalSize.X * designResolutionScale *
                                    _animationImageUserScale),
                            (int)(_animationFrameOriginalSize.Y * designResolutionScale *
                                    _animationImageUserScale));
        }

        /**
         * The offset is measured from the main image's top-left corner and scaled by the design
         * scale only. With main location (679, 399), an offset of (100, 50) gives (819, 469) after
         * truncating the sum.
         */
        public void CalculateImageAnimationLocation() {
            imageAnimationLocation = new PointInt(
                    (int)(imageMainLocation.X +
                            _animationImageDPositionFromTopLeft.X * designResolutionScale),
                    (int)(imageMainLocation.Y +
                            _animationImageDPositionFromTopLeft.Y * designResolutionScale));
        }

        /**
         * Centres the animation on the main image, then adds the scaled offset; integer halves
         * truncate. A 562x281 main image at (679, 399) and a 45x45 animation with zero offset give
         * (679+281-22, 399+140-22) = (938, 517).
         */
        public void CalculateImageAnimationLocationFromCenter() {
            imageAnimationLocation = new PointInt(
                    (int)(imageMainLocation.X + imageMainRealSize.X/2 - imageAnimationRealSize.X/2
                            + _animationImageDPositionFromTopLeft.X * designResolutionScale),
                    (int)(imageMainLocation.Y + imageMainRealSize.Y/2 - imageAnimationRealSize.Y/2
                            + _animationImageDPositionFromTopLeft.Y * designResolutionScale));
        }
    }
}
