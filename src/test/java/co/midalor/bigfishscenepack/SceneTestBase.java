/*
 * Base class for Robolectric scene tests. Before each test it starts the test account server,
 * builds an Activity, and initializes the scene pack with a JSON config that turns on automatic
 * guest login and points the sign-up/sign-in server URL at that server. It then waits until
 * initialization reports no error. Fields record every login status, the last listener result and
 * the sign-up data. Helpers drive the main looper by hand and act on views and alert dialogs, and
 * the server is stopped after each test.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.sdk.ui.xmlscene.XMLScene;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Scene pack started on the stand-in account server, with an auto guest; helpers to tap through scenes. */
public abstract class SceneTestBase {
    protected StandInServer server;
    protected Activity activity;
    protected final List<RaveLoginStatus> statuses = new ArrayList<>();
    protected RaveCallbackResult result;
    protected BigFishSignUpData data;
    /**
     * Scenes are given this listener, so tests can poll result until it is set.
     */
    protected final BigFishSignUpListener listener = (r, d, e) -> { result = r; data = d; };

    @Before
    public void startScenePack() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String config = "{\"RaveSettings.General.AutoGuestLogin\":true,"
                + "\"BigFishSettings.General.SusiServerURL\":\"" + server.url() + "\"}";
        boolean[] done = { false };
        // done becomes true only when the callback gets a null error; an error leaves it false,
        // and waitFor then fails with a timeout.
        BigFishScenePack.initializeScenePackWithConfig(activity, new ByteArrayInputStream(config.getBytes()), e -> done[0] = e == null);
        // Statuses are kept in arrival order; tests read the last one or search the list.
        MidaLor.setLoginListener((status, e) -> statuses.add(status));
        waitFor(() -> done[0]);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // It idles before the first check, so a condition already met by queued main-thread work
        // passes without sleeping. The 20 ms sleep lets work outside the looper finish, and the
        // test fails once 10 seconds have passed.
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void type(XMLScene scene, String xmlId, String text) {
        ((EditText) scene.findViewByXMLId(xmlId)).setText(text);
    }

    protected static void tap(XMLScene scene, String xmlId) {
        scene.findViewByXMLId(xmlId).performClick();
        idle();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /** The message of the alert dialog on screen, or "" when there is none. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts, so after pressOk dismisses one, this returns
        // "" until the next alert appears.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    protected static void waitForAlert(String text) {
        // This uses contains, so the expected text may be part of a longer message.
        waitFor(() -> alert().contains(text));
    }

    protected static void pressOk() {
        // This always acts on the latest alert dialog and throws a NullPointerException if none
        // has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An account on the account server that the SDK has not seen yet. */
    protected void serverAccount(String email, String password) {
        boolean[] done = { false };
        // done is set only when r.success is true, so a failed sign-up makes waitFor time out.
        co.midalor.bigfishscenepack.susi.SusiAPI.getInstance().signUp(email, password, (r, e) -> done[0] = r.success);
        waitFor(() -> done[0]);
    }

    /** An account on the server that has signed in once through the BigFish plugin; still signed in. */
    protected void signedIn(String email, String password) {
        serverAccount(email, password);
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        // The temporary authenticator answers at once with a fixed token, the email, and the part
        // before '@' as the display name, e.g. "a" for "a@x".
        plugin.setAuthenticator(handler -> handler.onAuthenticated("token", email, email.substring(0, email.indexOf('@'))));
        MidaLor.loginWith("BigFish", null);
        plugin.setAuthenticator(null);
        idle();
    }
}
