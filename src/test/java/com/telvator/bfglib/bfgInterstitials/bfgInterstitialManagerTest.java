/*
 * Exercises bfgInterstitialManager end to end against a StandInServer that serves a game token,
 * scenarios for several placement names and a transitions endpoint. Setup starts the SDK on
 * SdkTest.Root and subscribes this object by method name to payload and purchase-failure
 * notifications. It then caches main_menu so later shows finish within their 3 s limit. Listener
 * callbacks and notifications are recorded as strings in events, which tests clear and then poll
 * with waitFor. The manager starts bfgInterstitialActivity through an intent: show() finds that
 * intent and builds the activity, and close() runs the remaining lifecycle, after which pause and
 * suppression are expected to be lifted.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.bfgreporting.SdkTest;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgInterstitialManagerTest {

    private StandInServer server;
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends a line so tests can check order and contents; onError also notes a
     * call off the main thread, so the timeout check can demand main-thread delivery.
     */
    private final bfgInterstitialManager.PlacementListener listener = new bfgInterstitialManager.PlacementListener() {
        public void onShown(String key) { events.add("shown " + key); }
        public void onDismissed(String key) { events.add("dismissed " + key); }
        public void onClicked(String key) { events.add("clicked " + key); }
        public void onError(String key, Exception e) {
            events.add("error " + e.getMessage() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }
    };

    /**
     * Called by NSNotificationCenter through the method names given to addObserver, so these names
     * and the NSNotification parameter must stay as they are.
     */
    public void onPayload(NSNotification n) { events.add("payload " + n.getObject()); }
    public void onPurchaseFailed(NSNotification n) { events.add("purchase failed"); }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        bfgSettings.set("bfg_game_token_url", server.url() + "/gametoken/v1/token");
        bfgSettings.set("bfg_interstitial_service", server.url() + "/scenario/v1/scenario");
        bfgSettings.set("bfg_interstitial_transitions_service", server.url() + "/scenario/v1/transitions");
        Robolectric.buildActivity(SdkTest.Root.class).setup();
        NSNotificationCenter.defaultCenter().addObserver(this, "onPayload", "BFG_NOTIFICATION_PLACEMENT_PAYLOAD", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseFailed", "NOTIFICATION_PURCHASE_FAILED", null);
        // caching first also fetches the token and warms up, so shows keep within their 3 s
        bfgInterstitialManager.cachePlacement("main_menu", new bfgInterstitialManager.CacheListener() {
            public void onCompletion(String key) { events.add("cached " + key); }
            public void onError(String key, Exception e) { events.add("error " + e); }
        });
        // Setup blocks until caching completes; if caching fails, only an error line is added and
        // this wait cannot succeed.
        waitFor(() -> events.contains("cached main_menu"));
    }

    @After
    public void tearDown() {
        bfgManager.destroy();
        server.stop();
    }

    /**
     * Runs main-looper work due within the next 50 ms, which the tests use to let UI updates
     * posted after a show or a tap take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Pops started activities or services from the application's queue, discarding the others,
     * until one of the given class appears; returns null once the queue is empty. Intents are
     * consumed, so a second call never sees the same one.
     */
    private static Intent nextStarted(Class<?> type, boolean activity) {
        Intent i;
        while ((i = activity ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Shows the placement and opens the interstitial screen the manager starts. */
    private ActivityController<bfgInterstitialActivity> show(String placement) throws Exception {
        events.clear();
        bfgInterstitialManager.showPlacement(placement, listener);
        Intent[] started = new Intent[1];
        // started[0] keeps the first matching intent across polls because nextStarted consumes it,
        // and the wait also requires the listener's shown event.
        waitFor(() -> (started[0] = started[0] != null ? started[0] : nextStarted(bfgInterstitialActivity.class, true)) != null
                && events.contains("shown " + placement));
        ActivityController<bfgInterstitialActivity> c = Robolectric.buildActivity(bfgInterstitialActivity.class, started[0]).setup();
        idle();
        return c;
    }

    /** The layout of the scenario's i-th overlay (after the spinner and the outside button). */
    private static View overlay(bfgInterstitialActivity a, int i) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Index 2+i: inside the content's first child, the spinner is at 0 and the outside button
        // at 1, followed by one layout per overlay.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(2 + i);
    }

    private static void tap(bfgInterstitialActivity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the middle of a hotspot of the overlay's layout for the current orientation. */
    private static void tapHotspot(bfgInterstitialActivity a, int overlay, int hotspot) {
        ViewGroup layout = (ViewGroup) overlay(a, overlay);
        ViewGroup shown = null;
        // Keeps the last visible ConstraintLayout; if none is visible, shown stays null and the
        // lookup below throws.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof ConstraintLayout && v.getVisibility() == View.VISIBLE) {
                shown = (ViewGroup) v;
            }
        }
        // the image, then four guides and the button per hotspot
        View button = shown.getChildAt(5 + 5 * hotspot);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Taps the button's centre in window coordinates, the space the decor view's touch events
        // use.
        tap(a, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
    }

    /** Ends the screen as the system would once it finishes. */
    private static void close(ActivityController<bfgInterstitialActivity> c) {
        // The tapped action must already have finished the activity; pause, stop and destroy are
        // then run by hand, since Robolectric does not run them on finish.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idle();
    }

    @Test
    public void showPlacementShowsOverlaysAndDismisses() throws Exception {
        ActivityController<bfgInterstitialActivity> c = show("main_menu");
        bfgInterstitialActivity a = c.get();
        assertEquals(View.VISIBLE, overlay(a, 0).getVisibility());
        assertEquals(View.GONE, overlay(a, 1).getVisibility());
        assertTrue(bfgManager.isPaused());
        assertTrue(bfgPlacementsInternal.getSuppressPlacement());

        // only one placement at a time
        bfgInterstitialManager.showPlacement("other", listener);
        assertTrue(events.contains("error Already showing main_menu"));

        tapHotspot(a, 0, 1);   // TRIGGER_OVERLAY
        assertEquals(View.GONE, overlay(a, 0).getVisibility());
        assertEquals(View.VISIBLE, overlay(a, 1).getVisibility());
        assertTrue(events.contains("clicked main_menu"));
        // The last-click tracking records the tapped hotspot's transition id from the scenario.
        assertEquals("203", bfgInterstitialManager.lastClickedTracking().hotspotTransitionId);

        tapHotspot(a, 1, 0);   // HARD_CLOSE
        assertTrue(events.contains("dismissed main_menu"));
        close(c);
        assertFalse(bfgManager.isPaused());
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());

        c = show("main_menu");
        // The point (3,3) lies in the corner, outside the overlay, so the tap lands on the outside
        // button.
        tap(c.get(), 3, 3);   // outside the overlay
        assertTrue(events.contains("dismissed main_menu"));
        close(c);
        assertFalse(bfgManager.isPaused());
    }

    @Test
    public void transitionsTrackPayloadPurchaseAndBrowser() throws Exception {
        ActivityController<bfgInterstitialActivity> c = show("main_menu");
        // the tracked start transition is sent by the dispatch service
        Intent dispatch = nextStarted(bfgInterstitialManager.TransitionDispatchService.class, false);
        Robolectric.buildService(bfgInterstitialManager.TransitionDispatchService.class, dispatch).create().startCommand(0, 1);
        URL tracked = new URL(server.url() + "/scenario/v1/transitions");
        waitFor(() -> new String(tracked.openStream().readAllBytes()).equals("t-start"));

        tapHotspot(c.get(), 0, 2);   // TRIGGER_PURCHASE, unpaid
        waitFor(() -> events.contains("purchase failed"));
        close(c);

        c = show("main_menu");
        tapHotspot(c.get(), 0, 0);   // HARD_CLOSE delivering the overlay's metadata in the scenario's language
        assertTrue(events.contains("payload {\"reward\":\"gems\"}"));
        close(c);

        c = show("main_menu");
        tapHotspot(c.get(), 0, 3);   // OPEN_INTERNAL_URL
        Intent browser = nextStarted(bfgWebBrowser.class, true);
        assertEquals("https://news.example/play", browser.getStringExtra("startURL"));
        close(c);
    }

    @Test
    public void errorsDeferralAndCancelling() throws Exception {
        events.clear();
        // Each of these placements must end in an error; before records where to look for it.
        for (String placement : new String[] {"nonconforming", "missing_image", "unknown"}) {
            int before = events.size();
            bfgInterstitialManager.showPlacement(placement, listener);
            waitFor(() -> events.size() > before);
            assertTrue(events.toString(), events.get(before).startsWith("error"));
        }
        assertTrue(events.get(0).contains("failed to conform"));

        // Drains the activity started for missing_image, so later checks for a start see only new
        // intents.
        nextStarted(bfgInterstitialActivity.class, true);   // opened before the missing image failed
        // logged while suppressed: deferred (a direct show just fails), replayed once suppression lifts
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        bfgPlacements.sharedInstance().logPlacement("main_menu");
        // Retries the show until main_menu no longer counts as showing; that attempt then fails
        // because placements are suppressed, while the logged placement stays deferred.
        waitFor(() -> {
            events.clear();
            bfgInterstitialManager.showPlacement("main_menu", listener);
            return !events.contains("error Already showing main_menu");
        });
        waitFor(() -> events.contains("error Placements suppressed"));
        assertNull(nextStarted(bfgInterstitialActivity.class, true));
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
        // Lifting suppression replays the deferred main_menu, which starts the screen again.
        waitFor(() -> nextStarted(bfgInterstitialActivity.class, true) != null);

        // a new player refreshes the token, which cancels the pending show
        NSNotification raveIdChanged = NSNotification.notificationWithName(bfgRaveInternal.BFG_RAVE_ID_CHANGED, null);
        NSNotificationCenter.defaultCenter().postNotification(raveIdChanged, 0);
        events.clear();
        bfgInterstitialManager.showPlacement("main_menu", listener);
        NSNotificationCenter.defaultCenter().postNotification(raveIdChanged, 0);
        waitFor(() -> events.contains("error Placement cancelled"));
        // A cancelled show must never reach the listener's shown callback.
        assertFalse(events.contains("shown main_menu"));

        // a scenario slower than the show's 3 s times out, reported on the main thread
        server.route("/slow", exchange -> {
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                return;
            }
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        });
        bfgSettings.set("bfg_interstitial_service", server.url() + "/slow");
        events.clear();
        bfgInterstitialManager.showPlacement("main_menu", listener);
        waitFor(() -> !events.isEmpty());
        // The exact text proves both the message and that onError ran on the main thread, since no
        // suffix is present.
        assertEquals("error Interstitial main_menu timed out after 3s", events.get(0));
    }
}
