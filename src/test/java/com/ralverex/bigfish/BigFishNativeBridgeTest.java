/*
 * Drives the static BigFishNativeBridge entry points against a FriendsActivity launched through
 * Robolectric, with the SDK's service URLs pointed at a local StandInServer. Each test gets a
 * fresh server and activity in @Before, and @After tears both down together with the SDK
 * singleton. GL-thread events would call native code, so tests only count them through glEvents,
 * which drains the Cocos2dxHelper queue; a count of 1 after an action means it queued exactly one
 * callback for the game. Dialog titles, started intents, toasts, log lines and files on disk are
 * how the tests observe the bridge's effects.
 */
package com.ralverex.bigfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.idle;
import static testing.MainLooper.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralverex.FriendsActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgWebBrowser;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The bridge's entry points, as the native game calls them, on the launched game activity. */
@RunWith(RobolectricTestRunner.class)
public class BigFishNativeBridgeTest {

    private StandInServer server;
    private ActivityController<FriendsActivity> controller;
    private FriendsActivity activity;

    @Before
    public void launch() throws Exception {
        server = StandInServer.start();
        // These two settings are written before create(), where the SDK starts up; the others are
        // written only before start().
        bfgSettings.set("bfg_game_token_url", server.url() + "/gametoken/v1/token");
        bfgSettings.set("bfg_interstitial_service", server.url() + "/scenario/v1/scenario");
        controller = Robolectric.buildActivity(FriendsActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        bfgSettings.set("mts_serverdomain", server.url());
        bfgSettings.set("bfg_reporting_url", server.url() + "/reporting/v1/events");
        bfgSettings.set("newsletter_service", server.url() + "/newsletter/v1/subscribe");
        controller.start().postCreate(null).resume().visible();
        activity = controller.get();
        // Idling runs the startup work posted during launch, and glEvents discards what launch
        // queued, so each test's GL counts start from zero.
        idle();
        glEvents();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        bfgManager.destroy();
        server.stop();
    }

    /** Takes the events queued for the GL thread, without running them (they call native code). */
    private static int glEvents() {
        int n = 0;
        while (Cocos2dxHelper.takeGLEvent() != null) {
            n++;
        }
        return n;
    }

    /**
     * Replaces the active network that ConnectivityManager reports and returns the previous one so
     * the caller can restore it; null makes the device look offline.
     */
    private NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    /**
     * Fails with an exception if no alert dialog has been shown yet, so call it only after an
     * action that must show one.
     */
    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void infoVersionAndConnectivity() {
        assertEquals("1.0", BigFishNativeBridge.GetGameVersion());
        assertTrue(BigFishNativeBridge.IsInternetConnectionPresent());
        NetworkInfo network = setNetwork(null);
        assertFalse(BigFishNativeBridge.IsInternetConnectionPresent());
        setNetwork(network);
        assertTrue(BigFishNativeBridge.IsInternetConnectionPresent());
    }

    @Test
    public void uiOverlayKeyboardSleepAndWallpaper() throws Exception {
        BigFishNativeBridge.ShowLongOperationUI(false);
        idle();
        assertTrue(activity.getLongOperationUI().IsVisible());
        BigFishNativeBridge.HideLongOperationUI(false);
        assertFalse(activity.getLongOperationUI().IsVisible());

        EditText editText = activity.getGLSurfaceView().getCocos2dxEditText();
        // With limit 5 and true, the '-', ' ' and '_' in "ab-c d_efgh" are dropped and the rest is
        // cut to five, giving "abcde". With limit 3 and false, punctuation is kept, so "a-b c" is
        // only cut to "a-b".
        BigFishNativeBridge.SetKeyboardProperties(5, true);
        editText.setText("ab-c d_efgh");
        assertEquals("abcde", editText.getText().toString());
        BigFishNativeBridge.SetKeyboardProperties(3, false);
        editText.setText("a-b c");
        assertEquals("a-b", editText.getText().toString());

        BigFishNativeBridge.PreventDeviceFromSleeping(true);
        // Only the keep-screen-on bit is masked out, so other window flags do not affect either
        // check.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BigFishNativeBridge.PreventDeviceFromSleeping(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // No permission yet: it is asked for, and the save follows the answer
        byte[] jpg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        BigFishNativeBridge.SaveWallpaperJpg(jpg);
        // Robolectric never answers permission requests, so the test grants the permission on the
        // shadow application and delivers the result itself with the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Success", latestDialogTitle());
        // The save goes into a "Friends" folder under the public Pictures directory, and exactly
        // one file holding the same bytes is expected.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Friends");
        assertEquals(1, folder.listFiles().length);
        assertArrayEquals(jpg, Files.readAllBytes(folder.listFiles()[0].toPath()));

        // Granted now, so saved at once; a folder that can't be made gives the error dialog
        folder.listFiles()[0].delete();
        // Replacing the folder with a plain file of the same name makes creating the folder fail
        // on the next save.
        assertTrue(folder.delete() && folder.createNewFile());
        BigFishNativeBridge.SaveWallpaperJpg(jpg);
        assertEquals("Error", latestDialogTitle());
    }

    @Test
    public void menuActions() throws Exception {
        // Support: offline only the no-connection dialog, online the support page in the browser
        NetworkInfo network = setNetwork(null);
        BigFishNativeBridge.OnSupportPressed();
        assertEquals("No Internet Connection", latestDialogTitle());
        // Offline, nothing is started, so this is the only check that no browser opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        setNetwork(network);
        BigFishNativeBridge.OnSupportPressed();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(bfgWebBrowser.class.getName(), browser.getComponent().getClassName());
        // The support URL must end with the Google store parameter.
        assertTrue(browser.getStringExtra("startURL").endsWith("?store=google"));

        // Unlock: the billing stand-in leaves it unpaid, and the game hears of the failure
        BigFishNativeBridge.OnUnlockNowPressed();
        // The one GL event is the failure callback to the game; the log line confirms it came from
        // the failed purchase.
        assertEquals(1, glEvents());
        assertTrue(ShadowLog.getLogsForTag("BigFishController").stream().anyMatch(l -> l.msg.equals("Purchase failed")));
        BigFishNativeBridge.OnAlreadyPurchasedPressed();   // nothing owned: the restore fails too
        assertEquals(1, glEvents());

        // Rate now opens the rating URL from the startup settings
        waitFor(() -> bfgSettings.get("rating_url") != null);
        assertTrue(BigFishNativeBridge.IsCanShowMainMenuRateButton());
        BigFishNativeBridge.OnRateNowPressed();
        assertEquals("market://details?id=com.ralverex", shadowOf(activity).getNextStartedActivity().getDataString());

        // Main menu shown: placements no longer suppressed, and its placement's interstitial shows
        BigFishNativeBridge.OnMainMenuDisappeared();
        assertTrue(bfgPlacementsInternal.getSuppressPlacement());
        BigFishNativeBridge.OnMainMenuAppeared();
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // consumes each intent, so it must be stored the first time it is non-null.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(bfgInterstitialActivity.class.getName(), started[0].getComponent().getClassName());

        // Newsletter: a refused address leaves it unsent; an accepted one hides the button
        assertTrue(BigFishNativeBridge.IsCanShowNewsletterButton());
        subscribe("not an address");
        // The toast is the sign that the refused address was handled; the button still being
        // available shows nothing was recorded as sent.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(BigFishNativeBridge.IsCanShowNewsletterButton());
        subscribe("player@mail.example");
        waitFor(bfgSplash::getNewsletterSent);
        assertFalse(BigFishNativeBridge.IsCanShowNewsletterButton());
        // The accepted subscription queues exactly one callback for the game.
        assertEquals(1, glEvents());
    }

    /**
     * Opens the newsletter dialog, types the address and presses the positive button; it assumes
     * the dialog's custom view is the EditText itself.
     */
    private static void subscribe(String email) {
        BigFishNativeBridge.OnNewsletterPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reportEventsAndUnknownIdOnlyWarns() throws Exception {
        BigFishNativeBridge.ReportEvent(0);   // MAIN_MENU_SHOWN
        BigFishNativeBridge.ReportEventWithID(7, "paywall-1");   // PURCHASE_PAYWALL_CLOSED
        // Id 99 is unknown; the plain call and the with-id call must each only log, without
        // throwing or reporting anything.
        BigFishNativeBridge.ReportEvent(99);
        BigFishNativeBridge.ReportEventWithID(99, "x");
        List<JsonObject> events = new ArrayList<>();
        // Reporting is asynchronous, so each poll refetches the events the server has received and
        // keeps only these three names, ignoring events the SDK reports on its own. The test
        // expects three matching events in this order: the second carries button 3 and the third
        // carries the id passed to ReportEventWithID.
        waitFor(() -> {
            events.clear();
            try (InputStream in = new URL(server.url() + "/reporting/v1/events").openStream()) {
                for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events")) {
                    if (e.getAsJsonObject().get("event").getAsString().matches("main_menu_shown|iap_button_tapped|purchase_paywall_closed")) {
                        events.add(e.getAsJsonObject());
                    }
                }
            }
            return events.size() == 3;
        });
        assertEquals("main_menu_shown", events.get(0).get("event").getAsString());
        assertEquals(3, events.get(1).get("button").getAsInt());
        assertEquals("paywall-1", events.get(2).get("id").getAsString());
        // Count 2 means one log line for each of the two calls with id 99.
        assertEquals(2, ShadowLog.getLogsForTag(BigFishNativeBridge.TAG).stream().filter(l -> l.msg.equals("ReportEvent doesn't exists with id = 99")).count());
    }

    @Test
    public void sdkMessagesGoToTheGlThreadAndCrashReportIsSaved() throws Exception {
        bfgManager.pauseApp();
        bfgManager.pauseApp();
        assertEquals(1, glEvents());   // only the first of nested pauses
        // Likewise, two resumes after two pauses queue only one event.
        bfgManager.resumeApp();
        bfgManager.resumeApp();
        assertEquals(1, glEvents());
        ((bfgManagerInternal) bfgManager.sharedInstance()).sendMainMenuMessage();
        ((bfgManagerInternal) bfgManager.sharedInstance()).sendContinueMessage();   // not a cold start any more
        // The two messages together queue exactly one GL event.
        assertEquals(1, glEvents());

        // Writes a report of a dummy exception into the crashes folder under the app's files
        // directory. Exactly one report is expected, and it must contain the exception's text.
        BigFishNativeBridge.SaveJavaDummyException();
        File[] reports = new File(activity.getFilesDir(), "crashes").listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("java.lang.Exception: LUA CRASH"));
    }
}
