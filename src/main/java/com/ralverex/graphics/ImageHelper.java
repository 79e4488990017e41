package com.ralverex.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageHelper {

    public static Bitmap GetBitmapFromResources(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /** Places the view at location (from the top left of its FrameLayout parent) with size. */
    public static void UpdateImageViewLayout(ImageView imageView, PointInt location,
                                             PointInt size) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.X, size.Y,
                Gravity.TOP | Gravity.LEFT);
        params.leftMargin = location.X;
        params.topMargin = location.Y;
        imageView.setLayoutParams(params);
    }

    /**
     * Cuts the drawable, a strip of frames laid out left to right and top to bottom, into frames
     * of frameSize, at most maxFrames of them (all when null), each rotated by angleDegrees.
     */
    public static ArrayList<Drawable> CreateFrames(Context context, int drawableId,
                                                   PointInt frameSize, Integer maxFrames,
                                                   float angleDegrees) {
        Bitmap strip = GetBitmapFromResources(context, drawableId);
        Matrix rotation = new Matrix();
        rotation.setRotate(angleDegrees);
        ArrayList<Drawable> frames = new ArrayList<Drawable>();
        for (int y = 0; y + frameSize.Y <= strip.getHeight(); y += frameSize.Y) {
            for (int x = 0; x + frameSize.X <= strip.getWidth(); x += frameSize.X) {
                if (maxFrames != null && frames.size() >= maxFrames) {
                    return frames;
                }
                Bitmap frame = Bitmap.createBitmap(strip, x, y, frameSize.X, frameSize.Y,
                        rotation, true);
                frames.add(new BitmapDrawable(context.getResources(), frame));
            }
        }
        return frames;
    }

    public static void StartViewAlphaAnimation(View view, long durationMs, float fromAlpha,
                                               float toAlpha) {
        view.animate().cancel();
        view.setAlpha(fromAlpha);
        view.animate().alpha(toAlpha).setDuration(durationMs).start();
    }
}
