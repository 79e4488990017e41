/*
 * Checks the retention events of the history reporter. Each clock update notification makes it
 * read the "hist" table, whose "st" entry is the first-session time in milliseconds. It reports D1
 * or D3 at most once when the elapsed days fall in their windows, and stores a flag such as D1 in
 * that same table. retentionDays counts whole days from the stored start.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static testing.MainLooper.waitFor;

import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class bfgHistoryReportingTest extends SdkTest {

    /**
     * Milliseconds in a day. In updateWithStart, 1.5 * DAY is 129600000 ms, truncated to long
     * after the multiplication.
     */
    private static final long DAY = 86400000L;

    /** A clock update with the first session the given number of days back. */
    private static void updateWithStart(Hashtable<String, Long> hist, double daysAgo) {
        // The same table object is set again on each call, so any flag the reporter stored in it
        // stays for the next update.
        hist.put("st", System.currentTimeMillis() - (long) (daysAgo * DAY));
        bfgSettings.set("hist", hist);
        post("NOTIFICATION_TIME_MANAGER_DID_UPDATE", null);
    }

    private List<String> retention() throws Exception {
        // Keeps only retention names and game_completed; the latter marks that every earlier event
        // has reached the server.
        return reported().stream().filter(n -> n.startsWith("D") || n.equals("game_completed")).collect(Collectors.toList());
    }

    @Test
    public void d1AndD3FireOnceInsideTheirWindows() throws Exception {
        Hashtable<String, Object> window = new Hashtable<>();
        window.put("start_datetime", "2016-01-01T00:00:00Z");
        bfgSettings.set("hasoffers", window);

        Hashtable<String, Long> hist = new Hashtable<>();
        updateWithStart(hist, 1.5);
        updateWithStart(hist, 1.9);
        // 1.5 days hit D1's window and stored D1 = 1; 1.9 days is in the same window but reported
        // nothing new.
        assertEquals(1L, (long) ((Hashtable<String, Long>) bfgSettings.get("hist")).get("D1"));

        hist = new Hashtable<>();
        updateWithStart(hist, 2.5);     // between the windows
        updateWithStart(hist, 0.5);     // before D1's
        updateWithStart(hist, 3.5);     // D3 without D1 before it
        updateWithStart(hist, 3.9);
        // Logged after all the updates, so once it is on the server the list is complete: a single
        // D1 and a single D3.
        bfgGameReporting.sharedInstance().logGameCompleted();
        waitFor(() -> retention().contains("game_completed"));
        assertEquals(Arrays.asList("D1", "D3", "game_completed"), retention());

        // the days count from the stored start, also before the next clock update reads it
        hist.put("st", System.currentTimeMillis() - 2 * DAY);
        bfgSettings.set("hist", hist);
        assertEquals(2, bfgHistoryReporting.sharedInstance().retentionDays(System.currentTimeMillis()));

        long start = bfgHistoryReporting.sharedInstance().getStartDate();
        // Whole days only: one millisecond short of a day gives 0, and 90000000 ms (25 hours)
        // gives 1.
        assertEquals(0, bfgHistoryReporting.sharedInstance().retentionDays(start + DAY - 1));
        assertEquals(1, bfgHistoryReporting.sharedInstance().retentionDays(start + 90000000L));
    }
}
