/*
 * Tests the loading overlay on a fixed 1280x720 dp landscape mdpi screen, so pixel sizes are
 * predictable. The first test shows the overlay and checks that its main image is scaled for a
 * 768-high design and centred. It then checks that the top image animates through a timer thread,
 * that a fading hide keeps the overlay visible until the fade ends, and that showing it again
 * restores full opacity. The second test hides before any looper work runs and checks that the
 * overlay still ends up gone.
 */
package com.ralverex.longoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.cocos2dx.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LoadingAnimationUserInterfaceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);
    private final LoadingAnimationUserInterface ui = new LoadingAnimationUserInterface();

    /**
     * Advances the paused main looper's clock by ms and runs whatever comes due; idle(0) runs only
     * what is already due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showSizesForDesignHeightAnimatesAndHideFadesOut() throws Exception {
        activity.setContentView(parent);
        ui.Show(activity, parent, false);
        idle(0);

        // The overlay is expected to be the first child added to the parent.
        View overlay = parent.getChildAt(0);
        ImageView main = overlay.findViewById(R.id.imageMain);
        ImageView top = overlay.findViewById(R.id.imageTop);
        assertTrue(ui.IsVisible());
        // 400x300 image on a 720-high container: scale 720/768
        FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams)main.getLayoutParams();
        assertEquals(375, mainParams.width);
        assertEquals(281, mainParams.height);
        assertEquals((1280 - 375) / 2, mainParams.leftMargin);
        assertEquals((720 - 281) / 2, mainParams.topMargin);
        assertEquals(60, top.getLayoutParams().width);

        Drawable firstFrame = top.getDrawable();
        idle(250);
        // The frame change is posted from another thread, which the looper clock does not drive,
        // so real time must pass before the next idle can deliver it.
        Thread.sleep(100);   // the timer thread posts its frame updates
        idle(0);
        assertNotSame(firstFrame, top.getDrawable());

        ui.Hide(true);
        assertEquals(View.VISIBLE, overlay.getVisibility());   // GONE only after the fade
        // After 450 ms the fade's end action has run, setting GONE and clearing the visible state.
        idle(450);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(ui.IsVisible());

        // Shown again without fade: opaque, not left at the fade-out's alpha
        ui.Show(activity, parent, false);
        idle(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void hideBeforeFirstLayoutKeepsOverlayHidden() {
        activity.setContentView(parent);
        // Shown with a fade and hidden at once, before any posted work runs. The 500 ms idle lets
        // all pending show and fade actions run, and none of them may make the overlay visible
        // again.
        ui.Show(activity, parent, true);
        ui.Hide(false);
        idle(500);
        assertEquals(View.GONE, parent.getChildAt(0).getVisibility());
        assertFalse(ui.IsVisible());
    }
}
