package com.telvator.bfglib;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Vector;

/**
 * Shows the images of the "brandingList" extra one after another, then closes and posts
 * BFGBRANDING_NOTIFICATION_COMPLETED. An entry is a drawable name; a path such as
 * "branding/logo.png" names the drawable "logo".
 */
public class bfgBrandingViewController extends bfgActivity {

	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";

	// Each image stays this long before the next one
	private static final int IMAGE_DISPLAY_MS = 2000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Vector<String> mImages;
	private int mIndex;
	private ImageView mImageView;
	private boolean mCompleted;

	private final Runnable mNextImage = new Runnable() {
		public void run() {
			showImage(mIndex + 1);
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra leaves mImages null, and the sequence completes at once.
		mImages = (Vector<String>)getIntent().getSerializableExtra("brandingList");
		mImageView = new ImageView(this);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setBackgroundColor(Color.BLACK);
		setContentView(mImageView);

		showImage(0);
	}

	private void showImage(int index) {
		mIndex = index;
		if (mImages == null || index >= mImages.size()) {
			complete();
			return;
		}

		mImageView.setImageResource(drawableId(mImages.get(index)));
		// Posting the one shared Runnable lets removeCallbacks cancel whichever image is pending.
		mHandler.postDelayed(mNextImage, IMAGE_DISPLAY_MS);
	}

	private int drawableId(String image) {
		// For example, "branding/logo.png" becomes "logo". Because dot must be above 0, a name
		// that starts with a dot is kept whole.
		String name = image.substring(image.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// getIdentifier returns 0 for a name with no matching drawable.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	// Back skips the rest of the sequence; the completion is still posted.
	@Override
	public void onBackPressed() {
		complete();
	}

	private void complete() {
		// Back and the last timer can both get here; the flag makes the completion post happen
		// once.
		if (mCompleted) {
			return;
		}
		mCompleted = true;
		mHandler.removeCallbacks(mNextImage);
		finish();
		// Delay 0 runs the observers right here on the main thread, after finish has been
		// requested but before the activity is gone.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
	}

	@Override
	public void onDestroy() {
		// No next image fires after the activity is destroyed.
		mHandler.removeCallbacks(mNextImage);
		super.onDestroy();
	}
}
