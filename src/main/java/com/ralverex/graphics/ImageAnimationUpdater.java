package com.ralverex.graphics;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the frames of an animation in an ImageView at a fixed rate; Update is called often on the
 * UI thread and picks the frame for the time elapsed since the first call.
 */
public class ImageAnimationUpdater {

    private final ImageView _imageView;
    private final ArrayList<Drawable> _frames;
    private final int _frameCount;
    private final int _fps;
    /**
     * Stays -1 until the first Update, so the animation's clock starts at that first call.
     */
    private long _startTime = -1;
    private int _currentFrame = -1;

    public ImageAnimationUpdater(ImageView imageView, ArrayList<Drawable> frames, int frameCount,
                                 int fps) {
        _imageView = imageView;
        _frames = frames;
        _frameCount = frameCount;
        _fps = fps;
    }

    public void Update() {
        // Also guards the modulo below against a zero divisor.
        if (_frameCount <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (_startTime < 0) {
            _startTime = now;
        }
        // Multiplying before dividing keeps precision. For example, at 12 fps after 250 ms:
        // 250*12/1000 = 3, so frame 3 (of 8, say).
        int frame = (int)(((now - _startTime) * _fps / 1000) % _frameCount);
        // Only a change of frame touches the view, so frequent calls are cheap.
        if (frame != _currentFrame) {
            _currentFrame = frame;
            // frameCount must not exceed _frames.size().
            _imageView.setImageDrawable(_frames.get(frame));
        }
    }
}
