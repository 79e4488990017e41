/*
 * Exercises the SDK's screens and downloads through bfgManager under Robolectric. Each test builds
 * a bfgActivity as root, initializes the manager with it and points the remote settings at a local
 * test server. The class registers itself with NSNotificationCenter for a fixed list of names and
 * records each notification it receives, so tests assert on counts. Screens are checked in two
 * halves: the intent the manager starts is taken from Robolectric's queue of started activities,
 * then the activity is built from that intent and driven by hand. Downloads are started through a
 * private manager method by reflection and run by building the download service from its queued
 * start intent.
 */
package com.telvator.bfglib.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgDownloadService;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgWebBrowser;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import standin.StandInServer;

/** The SDK's screens and downloads (jobs 14-18), driven through bfgManager. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    /**
     * CONTINUE names the cold-start notification and RESUMED the warm-start one; the dashboard
     * tests count both.
     */
    private static final String CONTINUE = bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART;
    private static final String RESUMED = bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART;
    /**
     * setUp registers an observer for each name here; a notification whose name is not listed is
     * never counted.
     */
    private static final String[] NAMES = {CONTINUE, RESUMED, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU,
            bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED,
            bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, bfgDownload.BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED};

    private StandInServer s;
    private ActivityController<bfgActivity> root;
    /**
     * Synchronized so that additions and the locked read in count don't interleave, whatever
     * thread posts.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Its shadow sets the active network: null means offline, and the download test switches it to
     * Wi-Fi.
     */
    private final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    /**
     * setUp registers this method by the string "observe", so its name and its single
     * NSNotification parameter must stay matched with that registration.
     */
    public void observe(NSNotification n) {
        seen.add(n.getName());
    }

    @Before
    public void setUp() throws Exception {
        // The server starts first because the settings below need its URL.
        s = StandInServer.start();
        // The activity is only built here, not created. Each test calls root.setup() itself, after
        // any settings that must already hold when the root starts; the dashboard tests depend on
        // this.
        root = Robolectric.buildActivity(bfgActivity.class);
        bfgManager.initializeWithActivity(root.get(), null);
        // Every remote address the start reaches points at the stand-in.
        bfgSettings.set("mts_serverdomain", s.url());
        bfgSettings.set("bfg_reporting_url", s.url() + "/reporting/v1/events");
        bfgSettings.set("bfg_game_token_url", s.url() + "/gametoken/v1/token");
        for (String name : NAMES) {
            NSNotificationCenter.defaultCenter().addObserver(this, "observe", name, null);
        }
    }

    @After
    public void tearDown() {
        // The manager is destroyed before the server stops.
        bfgManager.destroy();
        s.stop();
    }

    private static bfgManagerInternal manager() {
        // The shared instance is expected to be a bfgManagerInternal; any other type fails with a
        // ClassCastException.
        return (bfgManagerInternal) bfgManager.sharedInstance();
    }

    private int count(String name) {
        // Collections.frequency iterates the list, and a synchronized list has to be locked by
        // hand while it is iterated.
        synchronized (seen) {
            return Collections.frequency(seen, name);
        }
    }

    /** The next started activity (or service) of that class, null meaning an implicit intent; others are skipped. */
    private Intent started(Class<?> c, boolean service) {
        // Each poll removes the intent from Robolectric's queue, so skipped intents are lost to
        // later calls. Matching compares the class name of the intent's component, and an implicit
        // intent (null component) matches only c == null. The result is null once the queue is
        // empty.
        Intent i;
        do {
            i = service ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !Objects.equals(c == null ? null : c.getName(), i.getComponent() == null ? null : i.getComponent().getClassName()));
        return i;
    }

    /** An installed app that handles an intent. */
    private static ResolveInfo app() {
        // Registered with addResolveInfoForIntent, this makes one VIEW intent resolvable, so the
        // code under test sees an installed app for it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        return info;
    }

    private static <T> T content(Activity a) {
        // The cast is unchecked and takes the type the caller assigns. The first child of
        // android.R.id.content is the view the activity set as its content, and a wrong type fails
        // at the assignment.
        return (T) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void webBrowserOpensPageWithCountryCodeReportsCloseAndNothingOpensOffline() {
        root.setup();
        manager().showTerms();
        Intent i = started(bfgWebBrowser.class, false);
        String url = "http://www.vendor.com.example/company/terms.html";
        // showTerms must start bfgWebBrowser with the terms page in the startURL extra.
        assertEquals(url, i.getStringExtra("startURL"));

        ActivityController<bfgWebBrowser> browser = Robolectric.buildActivity(bfgWebBrowser.class, i).setup();
        // Building the browser from that same intent must load the URL into its WebView.
        assertEquals(url, shadowOf((WebView) content(browser.get())).getLastLoadedUrl());
        browser.get().onBackPressed();
        // The close notification is counted only after back and the full lifecycle to destroy.
        browser.pause().stop().destroy();
        assertEquals(1, count(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED));

        // With no active network, showWebBrowser must start no browser activity at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager().showWebBrowser("http://www.vendor.VAR_COUNTRY_CODE.example/");
        assertNull(started(bfgWebBrowser.class, false));
    }

    @Test
    public void moreGamesOpensFinderAppElseDialogWhoseButtonOpensTheConfiguredStore() {
        root.setup();
        // With the Amazon store and no game-finder app resolvable, showMoreGames falls back to the
        // strategy-guide dialog.
        bfgSettings.set("app_store", "amazon");
        manager().showMoreGames();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(root.get().getString(R.string.download_bfg_app_strategy_guide_message), shadowOf(dialog).getMessage());
        Uri store = Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree");
        // The store intent becomes resolvable only after the dialog is up, so the positive button
        // can then open the Amazon store URI through an implicit intent.
        shadowOf(root.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), app());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(store, started(null, false).getData());
        // Taking the store route also sets the session end event to "gamefinder".
        assertEquals("gamefinder", manager().sessionEndEvent);

        // The game-finder app is installed: it opens by its scheme and no dialog shows.
        bfgSettings.set("app_store", "google");
        // The finder's scheme URI is made resolvable so that the second showMoreGames opens it
        // directly.
        Uri finder = Uri.parse("com.telvator.gamesappandroidgooglefree://");
        shadowOf(root.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, finder), app());
        // After the reset, getLatestAlertDialog is null unless a new dialog shows, which the
        // assertion below relies on.
        ShadowAlertDialog.reset();
        manager().showMoreGames();
        idle();
        assertEquals(finder, started(null, false).getData());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        manager().sendMoreGamesClosedMessage();
        assertEquals(1, count(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED));
    }

    @Test
    public void brandingShowsEachImageInTurnThenPostsCompleted() {
        root.setup();
        // startBranding must return true and pass the two image names, in order, in the
        // brandingList extra.
        assertTrue(manager().startBranding());
        Intent i = started(bfgBrandingViewController.class, false);
        assertEquals(Arrays.asList("branding_studio", "branding_publisher"), i.getSerializableExtra("brandingList"));

        ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class, i).setup();
        ImageView image = content(branding.get());
        assertEquals(R.drawable.branding_studio, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Looper time moves in two 2-second steps. The second image must replace the first within
        // the first step; only after the second step must the activity finish and post completion,
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.branding_publisher, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(branding.get().isFinishing());
        assertEquals(0, count(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(branding.get().isFinishing());
        assertEquals(1, count(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED));
    }

    @Test
    public void dashboardShowsOnRootResumeAndClosingContinuesAndLiftsSuppression() {
        // Set before setup so the root's first resume already sees the dashboard as active.
        bfgSettings.set("dashboard_active", 1);
        root.setup();
        // The dashboard starts on the root's resume. CONTINUE is held back until it closes, and
        // placements are suppressed meanwhile.
        Intent i = started(bfgWebGDNViewController.class, false);
        assertEquals(0, count(CONTINUE));
        assertTrue(bfgPlacementsInternal.getSuppressPlacement());

        ActivityController<bfgWebGDNViewController> dash = Robolectric.buildActivity(bfgWebGDNViewController.class, i).setup();
        WebView page = content(dash.get());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://gdn.vendor.example/?app=com.ralverex&"));
        assertEquals(bfgManagerInternal.BFGDASH_UI_TYPE_DASHFULL, manager().currentUIType());
        // Back must finish the dashboard, post CONTINUE once, end the cold start and lift
        // placement suppression.
        dash.get().onBackPressed();
        assertTrue(dash.get().isFinishing());
        assertEquals(1, count(CONTINUE));
        assertFalse(manager().isColdStarting());
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());

        // The page's main-menu link ends it with the main-menu message instead.
        dash = Robolectric.buildActivity(bfgWebGDNViewController.class, i).setup();
        page = content(dash.get());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bfgdashboard://mainmenu"));
        assertTrue(dash.get().isFinishing());
        assertEquals(1, count(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU));
        assertEquals(0, count(RESUMED));
    }

    @Test
    public void dashboardSkipsPostContinueForRunCounterTimeoutAndOffline() {
        bfgSettings.set("dashboard_active", 1);
        // With a run counter of 1, the first start skips the dashboard, posts CONTINUE at once and
        // lowers the counter to 0.
        bfgSettings.set("dashboard_show_after_this_many_runs", 1);
        root.setup();
        assertNull(started(bfgWebGDNViewController.class, false));
        assertEquals(1, count(CONTINUE));
        assertEquals(0, bfgSettings.getInteger("dashboard_show_after_this_many_runs", -1));

        // Back from background within the timeout of the last showing: skipped.
        bfgSettings.set("dashboard_last_shown_dtm", System.currentTimeMillis() / 1000 - 60);
        // The stored time is in seconds (milliseconds / 1000), so now − 60 marks a showing one
        // minute ago, inside the timeout. Pause, stop, restart and resume return from background
        // and must still post RESUMED.
        root.pause().stop().restart().resume();
        assertNull(started(bfgWebGDNViewController.class, false));
        assertEquals(1, count(RESUMED));

        // Past the timeout but offline: skipped too.
        bfgSettings.set("dashboard_last_shown_dtm", 0L);
        // A stored time of 0 lies far past any timeout, so only the missing network keeps the
        // dashboard closed; RESUMED is posted a second time.
        shadowOf(cm).setActiveNetworkInfo(null);
        root.pause().stop().restart().resume();
        assertNull(started(bfgWebGDNViewController.class, false));
        assertEquals(2, count(RESUMED));
    }

    private boolean beginDownload(String url, String file, boolean resume, String component) throws Exception {
        // beginDownload is private, so it is found with getDeclaredMethod and opened with
        // setAccessible. The boxed Boolean result tells whether a download was started.
        Method m = bfgManagerInternal.class.getDeclaredMethod("beginDownload", String.class, String.class, boolean.class, String.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(manager(), url, file, resume, component);
    }

    /** Runs the download service beginDownload started, until it stops and checkDownloads emptied the database. */
    private void runDownload() throws Exception {
        // Builds the service from the intent beginDownload queued; create and startCommand with
        // flags 0 and start id 1 run it as the system would.
        ServiceController<bfgDownloadService> service = Robolectric.buildService(bfgDownloadService.class, started(bfgDownloadService.class, true));
        service.create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Loops until the service has stopped itself and the download database is empty. Each pass
        // runs queued main-looper tasks, then sleeps 20 ms of real time for other threads, and
        // fails after 10 seconds.
        while (!shadowOf(service.get()).isStoppedBySelf() || !manager().getDownloadDb().getDownloads().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after the final check, such as status notifications.
        idle();
    }

    @Test
    public void downloadWritesFileAndCheckDownloadsRemovesFinishedEntries() throws Exception {
        root.setup();
        // Downloads start only on Wi-Fi (reachability 1), not on the default mobile network.
        assertFalse(beginDownload(s.url() + "/download/levels.txt", "levels.txt", false, "game"));
        // A connected Wi-Fi network lets beginDownload accept the request that it refused a line
        // earlier.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        byte[] data = Files.readAllBytes(new File(StandInServer.DATA, "download/levels.txt").toPath());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "levels.txt");
        // The file first holds "stale", so matching bytes afterwards show that a download without
        // resume replaces the file rather than appending to it.
        Files.write(file.toPath(), "stale".getBytes());
        assertTrue(beginDownload(s.url() + "/download/levels.txt", "levels.txt", false, "game"));
        runDownload();
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The count taken here is the baseline; the later failed "dlc" download must not raise it.
        int changes = count(bfgDownload.BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED);
        assertTrue(changes >= 1);

        // resume "yes" keeps the partial file's bytes and fetches only the rest.
        byte[] resumed = data.clone();
        // The expected bytes are the served data with the first 500 replaced by 'x', and the part
        // file holds just those 500 x's. A correct resume gives x's then data from byte 500 on,
        // while a full re-download would restore the original first bytes and fail. Data shorter
        // than 500 bytes makes Arrays.fill throw.
        Arrays.fill(resumed, 0, 500, (byte) 'x');
        File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "part.txt");
        Files.write(part.toPath(), Arrays.copyOf(resumed, 500));
        // An absolute path is passed here, while the bare "levels.txt" above was written under
        // getFilesDir.
        assertTrue(beginDownload(s.url() + "/download/levels.txt", part.getPath(), true, "dlc"));
        runDownload();
        assertArrayEquals(resumed, Files.readAllBytes(part.toPath()));

        // A failed download is finished too (removed), and writes nothing; only "game" entries notify.
        assertTrue(beginDownload(s.url() + "/download/missing.txt", "missing.txt", false, "dlc"));
        // runDownload returns only once the database is empty, so the failed entry must have been
        // removed, and no file may be written.
        runDownload();
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.txt").exists());
        assertEquals(changes, count(bfgDownload.BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED));
    }
}
