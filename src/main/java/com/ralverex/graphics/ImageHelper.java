package com.ralverex.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageHelper {

    public static Bitmap GetBitmapFromResources(Context context, int drawableId) {
        // Returns null when the resource cannot be decoded.
        return BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /** Places the view at location (from the top left of its FrameLayout parent) with size. */
    public static void UpdateImageViewLayout(ImageView imageView, PointInt location,
                                             PointInt size) {
        // TOP|LEFT gravity makes the margins count from the parent's top left corner.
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
        // Only whole cells are cut; a leftover edge at the right or bottom is dropped. A 200x64
        // strip with 64x64 frames yields 3 frames.
        for (int y = 0; y + frameSize.Y <= strip.getHeight(); y += frameSize.Y) {
            for (int x = 0; x + frameSize.X <= strip.getWidth(); x += frameSize.X) {
                // A maxFrames of 0 returns an empty list.
                if (maxFrames != null && frames.size() >= maxFrames) {
                    return frames;
                }
                // With a nonzero angle, the result's size is the bounds of the rotated cell, which
                // may be larger than frameSize; true turns on filtering.
                Bitmap frame = Bitmap.createBitmap(strip, x, y, frameSize.X, frameSize.Y,
                        rotation, true);
                frames.add(new BitmapDrawable(context.getResources(), frame));
            }
        }
        return frames;
    }

    public static void StartViewAlphaAnimation(View view, long durationMs, float fromAlpha,
                                               float toAlpha) {
        // Cancelling first stops a running fade from overwriting the start alpha set next.
        view.animate().cancel();
        view.setAlpha(fromAlpha);
        view.animate().alpha(toAlpha).setDuration(durationMs).start();
    }

    /**
     * Saves the JPEG into the device's pictures, in a folder named after the app, and lets the
     * gallery know; false when it could not be written.
     */
    public static boolean SaveWallpaperJpg(byte[] jpg, Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // mkdirs returns false when the folder already exists, so its result is not used; a folder
        // that truly can't be made fails when the file opens.
        dir.mkdirs();
        // The time in the name gives each save its own file.
        File file = new File(dir, "wallpaper_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpg);
        } catch (IOException e) {
            return false;
        }
        // The scan runs in the background with no callback; true only means the file was written.
        MediaScannerConnection.scanFile(context, new String[] { file.getPath() },
                new String[] { "image/jpeg" }, null);
        return true;
    }
}
