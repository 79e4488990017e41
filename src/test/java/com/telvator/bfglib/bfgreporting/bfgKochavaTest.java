/*
 * Checks the tracker wrapper. Events sent before a tracker exists are held, and they reach it in
 * order once a startup settings update finds the "kochava" table with an app id and a window that
 * has begun. A window that has ended builds no tracker. Feature.last() returns the latest tracker,
 * so the test can tell whether an update built a new one. It also checks the identity links, the
 * attribution notification, and that a new app id replaces the tracker while the same one keeps
 * it.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.MainLooper.waitFor;

import com.kochava.android.tracker.Feature;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class bfgKochavaTest extends SdkTest {

    /**
     * Objects of the attribution notifications; onAttribution is registered by name, so it must
     * stay public.
     */
    private final List<Object> attribution = new ArrayList<>();

    public void onAttribution(NSNotification n) {
        attribution.add(n.getObject());
    }

    /**
     * A null end leaves end_datetime out, so the window has no end.
     */
    private static void window(String appId, String start, String end) {
        Hashtable<String, Object> kochava = new Hashtable<>();
        kochava.put("app_id", appId);
        kochava.put("start_datetime", start);
        if (end != null) {
            kochava.put("end_datetime", end);
        }
        bfgSettings.set("kochava", kochava);
    }

    /**
     * Each event as name=value in tracker order, for example "[level=1, level=2]", so a whole
     * sequence compares as one string.
     */
    private static String events(Feature tracker) {
        List<String> events = new ArrayList<>();
        for (String[] e : tracker.getEvents()) {
            events.add(e[0] + "=" + e[1]);
        }
        return events.toString();
    }

    @Test
    public void eventsWaitForTheTrackerInsideTheWindowAndIdentitiesAreLinked() throws Exception {
        NSNotificationCenter.defaultCenter().addObserver(this, "onAttribution", bfgKochava.BFG_KOCHAVA_ATTRIBUTION_NOTIFICATION, null);
        bfgKochava kochava = bfgKochava.sharedInstance();
        // The tracker present before the test, used to tell whether an update builds a new one.
        Feature before = Feature.last();

        window("ko-test", "2000-01-01T00:00:00Z", "2001-01-01T00:00:00Z");
        // Sent while the window is over; "closed" never appears among the tracker's events below.
        kochava.sendEvent("closed", "0");
        post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        assertFalse(kochava.isEnabled());
        assertSame(before, Feature.last());

        window("ko-test", "2016-01-01T00:00:00Z", null);
        // Held while no tracker exists, then handed over ahead of level=3.
        kochava.sendEvent("level", "1");
        kochava.sendEvent("level", "2");
        assertSame(before, Feature.last());
        post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        Feature tracker = Feature.last();
        assertNotSame(before, tracker);
        assertEquals("ko-test", tracker.getAppId());
        kochava.sendEvent("level", "3");
        assertEquals("[level=1, level=2, level=3]", events(tracker));
        // The first identity link pairs the UDID with a RaveID key.
        Map<String, String> link = tracker.getIdentityLinks().get(0);
        assertEquals(bfgUtils.bfgUDID(), link.get("bfgUDID"));
        assertTrue(link.containsKey("RaveID"));

        // The same app id keeps the tracker; the UDID update links the stored id to it.
        post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        assertSame(tracker, Feature.last());
        // The UDID update adds a link under the upper-case BFGUDID key, with the stored id and the
        // sign-in wrapper's id.
        post("BFUDID_NOTIFICATION_UPDATED", null);
        link = tracker.getIdentityLinks().get(tracker.getIdentityLinks().size() - 1);
        assertEquals(bfgSettings.get("BFGUDID"), link.get("BFGUDID"));
        assertEquals(bfgRaveInternal.sharedInstance().raveId(), link.get("RaveID"));

        // Attribution arrives off the test thread; its object's text quotes the app id.
        waitFor(() -> !attribution.isEmpty());
        assertTrue(attribution.get(0).toString().contains("\"ko-test\""));

        window("ko-other", "2016-01-01T00:00:00Z", null);
        // A different app id makes the update build a new tracker for it.
        post("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        assertEquals("ko-other", Feature.last().getAppId());
    }
}
