/*
 * Exercises the SDK manager under Robolectric against a local HTTP server from StandInServer.
 * setUp points every remote settings key at that server and writes the settings. start() then
 * initializes the manager with an activity whose lifecycle has not run, and registers observe for
 * four notification names. Tests drive lifecycles, links and notifications by hand. They check the
 * outcome through count() over the seen list, the stored settings, the events the server's
 * reporting route recorded (events() and reported()), and Robolectric shadows. tearDown destroys
 * the manager, stops the server and restores the default locale, since some tests change it.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;
import static testing.MainLooper.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class bfgManagerTest {

    private static final String UPDATED = bfgManager.BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED;
    private static final String REACHABILITY = bfgReachability.BFG_REACHABILITY_CHANGED_NOTIFICATION;
    private StandInServer s;
    /**
     * Built by start() without running any lifecycle step, so each test decides when to call
     * setup(), pause() or stop().
     */
    private ActivityController<bfgActivity> root;
    /**
     * Notification names in arrival order. The list is synchronized because waitFor polls count()
     * while observers may append from another thread.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Captured when the test object is built, so tearDown can restore it after a test switches
     * languages.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Found by the name "observe" given to addObserver, so it must stay public with this name and
     * signature; it keeps only the notification name.
     */
    public void observe(NSNotification n) {
        seen.add(n.getName());
    }

    @Before
    public void setUp() throws Exception {
        s = StandInServer.start();
        // Every remote address points at the stand-in before the SDK reads its settings.
        bfgManager.setWorkingContext(RuntimeEnvironment.getApplication());
        bfgSettings.set("mts_serverdomain", s.url());
        bfgSettings.set("bfg_reporting_url", s.url() + "/reporting/v1/events");
        bfgSettings.set("bfg_game_token_url", s.url() + "/gametoken/v1/token");
        bfgSettings.set("bfg_referral_server", s.url());
        // Persists the overrides before start() initializes the manager, which reads the settings.
        bfgSettings.write();
        root = start();
    }

    @After
    public void tearDown() {
        // destroy() clears the initialized flag, the default notification center and the in-memory
        // settings, as the first test asserts, so the next test starts from nothing.
        bfgManager.destroy();
        s.stop();
        Locale.setDefault(locale);
    }

    /**
     * Observers can only be added after initializeWithActivity: after destroy(), defaultCenter()
     * returns null until the manager is initialized again. The null is the saved instance state.
     */
    private ActivityController<bfgActivity> start() {
        ActivityController<bfgActivity> c = Robolectric.buildActivity(bfgActivity.class);
        bfgManager.initializeWithActivity(c.get(), null);
        for (String name : new String[] {"bfg_app_resume", "bfg_app_pause", UPDATED, REACHABILITY}) {
            NSNotificationCenter.defaultCenter().addObserver(this, "observe", name, null);
        }
        return c;
    }

    private int count(String name) {
        // Iterating a synchronized list is not itself synchronized, so the count holds the list's
        // lock.
        synchronized (seen) {
            return Collections.frequency(seen, name);
        }
    }

    /**
     * GETs the reporting route and returns each element of the response's "events" array as an
     * object, in the server's order. The whole body is read as UTF-8 before parsing.
     */
    private List<JsonObject> events() throws Exception {
        List<JsonObject> events = new ArrayList<>();
        try (InputStream in = new URL(s.url() + "/reporting/v1/events").openStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events")) {
                events.add(e.getAsJsonObject());
            }
        }
        return events;
    }

    /**
     * Fetches afresh on every call, which is why waitFor lambdas can poll it.
     */
    private List<String> reported() throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonObject e : events()) {
            names.add(e.get("event").getAsString());
        }
        return names;
    }

    /**
     * Sets what the server returns for one language at the path for app id com.ralverex, version
     * 1.0, and fails unless the PUT answers 200. It must run before the activity resumes, because
     * the resume is what triggers the fetch.
     */
    private void putStartupSettings(String language, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(s.url() + "/startup/settings/v1/" + language + "/com.ralverex/1.0").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Session start type, session end event and showView are reached through this cast of the
     * shared instance.
     */
    private static bfgManagerInternal manager() {
        return (bfgManagerInternal) bfgManager.sharedInstance();
    }

    @Test
    public void initializeLoadsFirstLaunchSettingsThenUpgradeFileWhenStoredVersionIsLower() {
        // setUp's start() already loaded the first-launch settings: the "rave" table and
        // app_version "1".
        assertTrue(bfgManager.isInitialized());
        Hashtable<String, Object> rave = (Hashtable<String, Object>) bfgSettings.get("rave");
        assertEquals(Boolean.TRUE, rave.get("RaveSettings.General.AutoGuestLogin"));
        assertEquals("https://susi.vendor.example", rave.get("BigFishSettings.General.SusiServerURL"));
        assertEquals("1", bfgSettings.get("app_version"));

        // Lowering the stored version and clearing "rave" on disk makes the next initialization
        // take the upgrade path.
        bfgSettings.set("app_version", "0");
        bfgSettings.set("rave", null);
        bfgSettings.write();
        // destroy() empties the in-memory settings as well, so what follows comes only from the
        // file and whatever initialization loads.
        bfgManager.destroy();
        assertFalse(bfgManager.isInitialized());
        assertNull(NSNotificationCenter.defaultCenter());
        assertNull(bfgSettings.get("app_version"));

        // Stored version 0 < 1: the upgrade file is loaded, not the first-launch one.
        root = start();
        assertTrue(bfgManager.isInitialized());
        assertEquals("1", bfgSettings.get("app_version"));
        // The upgrade file supplies no "rave" table, so the null written above survives.
        assertNull(bfgSettings.get("rave"));
    }

    @Test
    public void resumeStartsSessionFetchesStartupSettingsAndStopEndsSession() throws Exception {
        // setup() runs create, start and resume. The first resume posts bfg_app_resume, starts a
        // "launch" session with a session_id, and fetches startup settings from the server.
        root.setup();
        assertEquals(1, count("bfg_app_resume"));
        assertEquals("launch", manager().sessionStartType);
        assertNotNull(bfgSettings.get("session_id"));
        // The settings fetch and the session_start report finish off the main thread, so the test
        // polls until both are in.
        waitFor(() -> count(UPDATED) == 1 && reported().contains("session_start"));
        assertTrue(bfgUtils.bfgUDID().matches("[0-9a-f]{40}"));
        assertEquals(bfgUtils.bfgUDID(), bfgSettings.get("BFGUDID"));

        // Startup settings: plain keys, vendors' tables, the ratings prompt.
        assertEquals("com.ralverex", bfgSettings.get("app_store_id"));
        // The same URL gains "&hl=fr" when the French settings are loaded in the language test.
        assertEquals("market://details?id=com.ralverex", bfgSettings.get("rating_url"));
        assertEquals(1, bfgSettings.get("ratings_prompt"));
        assertEquals(0, bfgSettings.get("dashboard_active"));
        assertEquals("kofriends-android", ((Hashtable) bfgSettings.get("kochava")).get("app_id"));
        assertEquals("kt-key-2", ((Hashtable) bfgSettings.get("kontagent")).get("api_key2"));
        assertEquals("2016-01-01T00:00:00Z", ((Hashtable) bfgSettings.get("hasoffers")).get("start_datetime"));
        assertNull(bfgSettings.get("playhaven"));

        // A second activity resumes inside the running app: no new app resume.
        ActivityController<bfgActivity> other = Robolectric.buildActivity(bfgActivity.class).setup();
        assertEquals(1, count("bfg_app_resume"));
        // Stopping one of two running activities is not an app pause; only the stop of the last
        // one posts bfg_app_pause.
        root.pause().stop();
        assertEquals(0, count("bfg_app_pause"));
        Thread.sleep(1000);   // a session of at least a second
        other.pause().stop();
        assertEquals(1, count("bfg_app_pause"));
        // Counted in whole seconds: the one-second sleep is what makes the total at least 1.
        long playtime = (Long) bfgSettings.get("game_playtime");
        assertTrue(playtime >= 1);
        waitFor(() -> reported().contains("session_end"));
        // session_end reports the stored total, which already holds this session
        assertEquals(playtime, events().stream().filter(e -> e.get("event").getAsString().equals("session_end")).findFirst().get().get("playtime").getAsLong());
        // Exactly one session_start: the second activity's resume did not begin another session.
        assertEquals(1, Collections.frequency(reported(), "session_start"));

        // Resumed with no activity: a new session starts, with its end event reset.
        manager().setSessionEndEvent("notification");
        manager().attemptToResumeApplication();
        assertEquals("resume", manager().sessionStartType);
        assertEquals("FAS", manager().sessionEndEvent);

        // The stored session keeps its types across a reload of the settings file.
        bfgSettings.initialize();
        assertTrue(bfgSettings.get("session_endtime") instanceof Long);
        assertTrue(bfgSettings.get("kochava") instanceof Hashtable);
    }

    @Test
    public void resumeBehindKeyguardWaitsForUserPresent() {
        // While the keyguard reports restricted input, resuming the activity does not count as an
        // app resume.
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        root.setup();
        assertEquals(0, count("bfg_app_resume"));
        assertFalse(bfgManager.activitiesStateResumed());

        // Lifting the keyguard alone is not enough: the ACTION_USER_PRESENT broadcast, delivered
        // when idle() runs the main looper, completes the deferred resume, still as a "launch"
        // session.
        shadowOf(keyguard).setinRestrictedInputMode(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertEquals(1, count("bfg_app_resume"));
        assertTrue(bfgManager.activitiesStateResumed());
        assertEquals("launch", manager().sessionStartType);
    }

    @Test
    public void startupSettingsErrorsAndLanguageChange() throws Exception {
        // Unparsable fields: nothing is stored, yet the update is still posted.
        putStartupSettings("en", "{\"app_store_id\":\"bad\",\"vendors\":5}");
        root.setup();
        waitFor(() -> count(UPDATED) == 1);
        // The bad field values leave app_store_id unset even though UPDATED was posted.
        assertNull(bfgSettings.get("app_store_id"));

        // Back within 30 s in another language: the settings are fetched again. None for "de".
        Activity a = root.get();
        // The manager's lifecycle calls are made directly, without rerunning the activity's own
        // lifecycle. The locale is changed while stopped, so the resume sees the new language.
        bfgManager.pause(a);
        bfgManager.stop(a);
        Locale.setDefault(Locale.GERMAN);
        bfgManager.start(a);
        bfgManager.resume(a);
        // With nothing to wait for, the sleep and idle() give the fetch time to finish; the count
        // staying at 1 shows that no update is posted when no settings exist.
        Thread.sleep(500);
        idle();
        assertEquals(1, count(UPDATED));

        bfgManager.pause(a);
        bfgManager.stop(a);
        Locale.setDefault(Locale.FRENCH);
        bfgManager.start(a);
        bfgManager.resume(a);
        waitFor(() -> count(UPDATED) == 2);
        // The French settings arrive as the second update. The return within the window keeps this
        // a "resume" session rather than "launch".
        assertEquals("market://details?id=com.ralverex&hl=fr", bfgSettings.get("rating_url"));
        assertEquals("resume", manager().sessionStartType);
    }

    @Test
    public void pauseResumeDelegatesActivityTableAndPosts() {
        root.setup();
        // calls[0] counts pause callbacks, calls[1] resume callbacks.
        final int[] calls = new int[2];
        bfgManagerPauseResumeDelegate delegate = new bfgManagerPauseResumeDelegate() {
            public void bfgManagerShouldPauseGame() { calls[0]++; }
            public void bfgManagerShouldResumeGame() { calls[1]++; }
        };
        bfgManager.addPauseResumeDelegate(delegate);
        bfgManager.addPauseResumeDelegate(delegate);
        // Traced: the two pauseApp calls nest. The pause callback fires once although the delegate
        // was added twice, and the first resumeApp leaves the app paused with no resume callback.
        // The next two resumeApp calls unpause the app and bring the resume count to 2.
        bfgManager.pauseApp();
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        assertTrue(bfgManager.isPaused());
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        bfgManager.resumeApp();
        bfgManager.resumeApp();
        assertFalse(bfgManager.isPaused());
        assertEquals(2, calls[1]);
        bfgManager.removePauseResumeDelegate(delegate);
        // After removal, this pauseApp no longer reaches the delegate, so calls[0] stays 1.
        bfgManager.pauseApp();
        assertEquals(1, calls[0]);

        // showView starts only activities, from the top activity.
        manager().showView(String.class);
        // String is not an Activity, so showView starts nothing.
        assertNull(shadowOf(root.get()).getNextStartedActivity());
        manager().showView(bfgActivity.class);
        assertEquals(bfgActivity.class.getName(), shadowOf(root.get()).getNextStartedActivity().getComponent().getClassName());

        final List<String> ran = new ArrayList<>();
        bfgManager.post(() -> ran.add("post"));
        bfgManager.postDelayed(() -> ran.add("delayed"), 1000);
        bfgManager.postRunnable(() -> ran.add("ui"));
        idle();
        // After one idle(), the postRunnable task has run before the post task although it was
        // queued later. The delayed task waits until the looper clock moves a full second.
        assertEquals(Arrays.asList("ui", "post"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("delayed", ran.get(2));

        // A second instance of the class finishes the first; closeAll finishes the rest.
        bfgActivity second = Robolectric.buildActivity(bfgActivity.class).setup().get();
        bfgActivity third = Robolectric.buildActivity(Third.class).setup().get();
        // second is another live bfgActivity, so the call finishes root's activity and returns
        // true. A repeat finds no other instance and returns false. third is of the subclass Third
        // and is not counted as the same class.
        assertTrue(bfgManager.removeDuplicateActivity(second));
        assertTrue(root.get().isFinishing());
        assertFalse(bfgManager.removeDuplicateActivity(second));
        bfgManager.closeAllActivities();
        assertTrue(second.isFinishing());
        assertTrue(third.isFinishing());
        // closeAllActivities leaves no top-most activity.
        assertNull(manager().getTopMostViewController());
    }

    /**
     * Public and static so Robolectric can instantiate it; being a separate class keeps its
     * instance out of the duplicate check.
     */
    public static class Third extends bfgActivity {
    }

    @Test
    public void linksRetailTransformOfflineReferralAndStoreFallback() throws Exception {
        assertEquals("http://play.google.com/store/apps/details?id=a.b", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://details?id=a.b")));
        assertEquals("http://play.google.com/store/apps/collection/featured", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://apps/collection/featured")));
        assertEquals("http://play.google.com/store/search?q=cats", bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://search?q=cats")));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=a.b", bfgManager.transformDeepLinkToRetailLink(Uri.parse("amzn://apps/android?p=a.b")));
        assertEquals("https://x.example/y?z=1", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://x.example/y?z=1")));

        root.setup();
        Activity a = root.get();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network, then a CONNECTIVITY_ACTION broadcast, posts one reachability change.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, count(REACHABILITY));
        bfgManager.sharedInstance().setSessionEndEvent("none");
        // Offline, navigateToURL returns false and starts nothing, yet still resets the end event
        // to "FAS".
        assertFalse(bfgManager.sharedInstance().navigateToURL("https://x.example/"));
        assertEquals("FAS", manager().sessionEndEvent);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Online: a referral link opens where the stand-in redirects it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Two broadcasts with the same online state post only one more change, so the count goes
        // from 1 to 2.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(2, count(REACHABILITY));
        String target = "https://game.example/page";
        // navigateToURL returns true at once while the redirect is followed off the main thread.
        // The test waits for the started activity, whose data is the final target, not the server
        // URL.
        assertTrue(bfgManager.sharedInstance().navigateToURL(s.url() + "/redirect?to=" + Uri.encode(target)));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(target, opened.getData().toString());

        // No store app: the store link opens as its web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=a.b");
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        assertTrue(bfgManager.sharedInstance().navigateToURL("market://details?id=a.b"));
        assertEquals(web, shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void notificationInWindowShowsOnceAndPausesApp() throws Exception {
        root.setup();
        waitFor(() -> count(UPDATED) == 1);   // the server's settings are in, so they don't replace the list below
        // Three entries: 7 once per user and inside its window, 9 once per app, and 8 whose window
        // has not begun.
        String json = "[{\"message_id\":7,\"show_once\":1,\"title\":\"News\",\"message\":\"Hello\",\"cancel_button_title\":\"Close\","
                + "\"start_date_time\":\"2000-01-01T00:00:00+0000\",\"end_date_time\":\"2100-01-01T00:00:00+0000\","
                + "\"last_modified_date_time\":\"1999-12-02T00:00:00+0000\",\"language\":\"en\"},"
                + "{\"message_id\":9,\"show_once\":0,\"message\":\"Per app\",\"start_date_time\":\"2000-01-01T00:00:00+0000\","
                + "\"end_date_time\":\"2100-01-01T00:00:00+0000\",\"last_modified_date_time\":\"2000-01-03T00:00:00+0000\",\"language\":\"en\"},"
                + "{\"message_id\":8,\"show_once\":1,\"title\":\"Later\",\"start_date_time\":\"2090-01-01T00:00:00+0000\","
                + "\"end_date_time\":\"2100-01-01T00:00:00+0000\",\"language\":\"en\"}]";
        // Gson fills the params objects from the JSON field names; the list then replaces the
        // stored notification list.
        List<bfgStartupNotificationParams> list = new Gson().fromJson(json, new TypeToken<List<bfgStartupNotificationParams>>() {}.getType());
        bfgSettings.set("notification", list);
        // Posting the update by hand makes the manager choose and show the next eligible
        // notification.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(UPDATED, null), 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // Showing the dialog also pauses the app until it is closed.
        assertTrue(bfgManager.isPaused());

        // The negative button closes the dialog and resumes the app. Notification 7 is then
        // recorded in notificationsshown.pb under its id, with a showOncePerUser entry.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(bfgManager.isPaused());
        Hashtable shown = (Hashtable) bfgUtils.getPasteboardItem("notificationsshown.pb").get("7");
        assertNotNull(shown.get("showOncePerUser"));

        // The next one, kept per app, is remembered when dismissed without a button.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(UPDATED, null), 0);
        idle();
        AlertDialog perApp = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Per app", shadowOf(perApp).getMessage().toString());
        perApp.dismiss();
        idle();
        shown = (Hashtable) bfgUtils.getPasteboardItem("notificationsshown.pb").get("9");
        // Per-app entries are keyed by the app id rather than showOncePerUser.
        assertNotNull(shown.get("com.ralverex"));

        // Both already shown, the first though last modified before its start, and the last is
        // outside its window: no new dialog.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(UPDATED, null), 0);
        idle();
        // The same dialog object as before means no dialog was built.
        assertSame(perApp, ShadowAlertDialog.getLatestAlertDialog());
    }
}
