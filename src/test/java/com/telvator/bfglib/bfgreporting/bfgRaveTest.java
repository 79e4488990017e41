/*
 * Drives bfgRave through one long Robolectric scenario: a guest session after start-up, a
 * cancelled sign-in scene, a sign-in with an account created on the test server, a display-name
 * change, a logout, a restart of the process and a wait for an id. One delegate turns each awaited
 * callback into a fixed word in heard. waitFor pumps the main looper until the expected word or
 * state appears, so each asynchronous step finishes before the next one reads ids. The steps must
 * run in this order, because the current, last and previous ids checked at each step are those
 * produced by the step before.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.MainLooper.waitFor;

import android.app.Dialog;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgRaveTest extends SdkTest {

    /**
     * The delegate appends words here and the test polls it through waitFor; it is cleared before
     * the logout so the frequency check counts only that logout's callbacks.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set from the details of the latest login callback; the sign-in step compares it with the
     * guest id that sign-in replaced.
     */
    private String previousRaveId;
    /**
     * The profile and COPPA callbacks record nothing, because no step waits for them.
     */
    private final bfgRave.bfgRaveDelegate delegate = new bfgRave.bfgRaveDelegate() {
        public void bfgRaveSignInSucceeded() { heard.add("signed in"); }
        public void bfgRaveSignInCancelled() { heard.add("cancelled"); }
        public void bfgRaveSignInFailedWithError(Exception e) { heard.add("sign in failed"); }
        public void bfgRaveProfileSucceeded() { }
        public void bfgRaveProfileCanceled() { }
        public void bfgRaveProfileFailedWithError(Exception e) { }
        public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) { heard.add("login"); previousRaveId = details.previousRaveId; }
        public void bfgRaveUserLoginError(Exception e) { heard.add("login error"); }
        public void bfgRaveUserDidLogout() { heard.add("logout"); }
        public void bfgRaveChangeDisplayNameDidSucceed() { heard.add("renamed"); }
        public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) { heard.add("rename failed"); }
        public void bfgRaveSignInCOPPAResult(boolean success) { }
    };

    /**
     * Returns the newest dialog only while it is still showing. A dismissed or absent dialog gives
     * null, and the callers then fail with a NullPointerException, so they need the scene to be
     * up.
     */
    private static Dialog signInScene() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Looks the field up by its view tag, not by resource id; a missing tag or a view that is not
     * an EditText fails the test with an exception.
     */
    private static void type(Dialog scene, String xmlId, String text) {
        ((EditText) scene.getWindow().getDecorView().findViewWithTag(xmlId)).setText(text);
    }

    @Test
    public void signInHistoryAcrossRestartLogoutAndWaitingForAnId() throws Exception {
        bfgRave rave = bfgRave.sharedInstance();
        // Initialization finishes asynchronously, so the looper is pumped until bfgRave reports it
        // before any id is read.
        waitFor(rave::isRaveInitialized);
        // The first-launch "rave" table (guest login) with the defaults added where it has none.
        assertEquals("telvator", RaveSettings.get("RaveSettings.General.ThirdPartySource"));
        assertEquals("000000000000", RaveSettings.get("RaveSettings.Facebook.ApplicationId"));
        String guest = rave.currentRaveId();
        assertNotNull(guest);
        assertTrue(rave.isCurrentGuest());
        rave.setDelegate(delegate);

        rave.presentSignIn(root.get());
        // Pressing back on the newly shown scene must produce the "cancelled" callback, which the
        // next line waits for.
        signInScene().onBackPressed();
        waitFor(() -> heard.contains("cancelled"));

        // An account this device has signed in with before.
        RaveSettings.set(BigFishScenePack.SUSI_SERVER_URL_KEY, server.url());
        // A one-element array lets the lambda record the callback's success flag; the account must
        // exist on the server before the scene signs in with it.
        boolean[] created = {false};
        SusiAPI.getInstance().signUp("ann@mail.example", "secret1", (r, e) -> created[0] = r.success);
        waitFor(() -> created[0]);
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(BFIDConnectPlugin.KEY);
        // The fixed authenticator lets loginWith sign in without the scene. Removing it and
        // logging out right after leaves only the device's record of the account, which the
        // comment above refers to.
        plugin.setAuthenticator(handler -> handler.onAuthenticated("token", "ann@mail.example", "ann"));
        MidaLor.loginWith(BFIDConnectPlugin.KEY, null);
        plugin.setAuthenticator(null);
        MidaLor.logOut(null);
        // The logout starts a new guest session, so the guest id is read again; the sign-in below
        // must report this id as both the last and the previous id.
        guest = rave.currentRaveId();

        rave.presentSignIn(root.get());
        Dialog scene = signInScene();
        type(scene, "login-email-field", "ann@mail.example");
        type(scene, "login-password-field", "secret1");
        // Clicking the button tagged signup-button submits the two typed fields; the test expects
        // this to sign in, and the next line waits for that.
        scene.getWindow().getDecorView().findViewWithTag("signup-button").performClick();
        waitFor(() -> heard.contains("signed in"));
        String ann = rave.currentRaveId();
        assertTrue(rave.isAuthenticated());
        assertEquals(guest, rave.lastRaveId());
        assertEquals(guest, previousRaveId);
        assertTrue(rave.isLastGuest());
        rave.presentSignIn(root.get());     // signed in: nothing to show
        // getLatestDialog still returns the earlier scene, which shows that the second
        // presentSignIn created no new dialog.
        assertSame(scene, ShadowDialog.getLatestDialog());

        // A static call whose result comes only through the delegate, so the test waits for
        // "renamed" before it reads the name.
        bfgRave.changeRaveDisplayName("Annie");
        waitFor(() -> heard.contains("renamed"));
        assertEquals("Annie", bfgRave.currentRaveDisplayName());

        heard.clear();
        rave.logoutCurrentUser();
        waitFor(() -> heard.contains("logout"));
        assertEquals(1, Collections.frequency(heard, "logout"));
        // After the logout the current id is a new guest, and the last id moves to the signed-in
        // account's id.
        String guest2 = rave.currentRaveId();
        assertTrue(rave.isCurrentGuest());
        assertEquals(ann, rave.lastRaveId());
        assertFalse(rave.isLastGuest());

        // A restart keeps the history: the next session's guest is new, the last id is guest2.
        waitFor(() -> root.get().getSharedPreferences("RAVEPREFS", 0).getString("CachedRaveIds", "").endsWith(guest2 + ",T"));
        freshProcess();
        bfgRave restarted = bfgRave.sharedInstance();
        // The wait covers both initialization and loading of the stored last id. Comparing right
        // after sharedInstance could see an unloaded history.
        waitFor(() -> restarted.isRaveInitialized() && guest2.equals(restarted.lastRaveId()));
        assertNotEquals(guest2, restarted.currentRaveId());
        assertTrue(restarted.isLastGuest());

        String[] waited = {null};
        // With no user logged in there is no id. waitForRaveId must hold its callback (waited
        // stays null), then run it at once on loginAsGuest with the new guest's id, because
        // nothing pumps the looper between these lines.
        MidaLor.usersManager.logOut();
        bfgRaveInternal.sharedInstance().waitForRaveId(id -> waited[0] = id);
        assertEquals(null, waited[0]);
        MidaLor.usersManager.loginAsGuest();
        assertEquals(restarted.currentRaveId(), waited[0]);
    }
}
