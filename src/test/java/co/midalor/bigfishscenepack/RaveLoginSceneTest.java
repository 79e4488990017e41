/*
 * Robolectric tests of the email sign-in scene against the test account server. They cover an
 * account known only to the server, local email and password checks, a wrong-password refusal, a
 * lost connection during sign-in, the redirect to sign-up for an unknown email, and
 * forgot-password. Each test creates server accounts first, then types into fields by XML id, taps
 * buttons, and waits on the listener result or on alert text.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.telvator.bfglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RaveLoginSceneTest extends SceneTestBase {

    private RaveLoginScene showLogin(String email, String password) {
        RaveLoginScene scene = new RaveLoginScene(activity);
        scene.setListener(listener);
        scene.show();
        idle();
        type(scene, "login-email-field", email);
        type(scene, "login-password-field", password);
        return scene;
    }

    @Test
    public void accountTheSdkHasNotSeenSignsInThroughBigFishPlugin() {
        // The account exists only on the server, so the SDK has not seen it before this sign-in.
        serverAccount("ann@mail.example", "secret1");
        RaveLoginScene scene = showLogin("ann@mail.example", "secret1");
        tap(scene, "signup-button");
        waitFor(() -> result != null);

        assertEquals(RaveCallbackResult.RESULT_SUCCESSFUL, result);
        assertTrue(scene.isFinished());
        assertEquals("ann@mail.example", MidaLor.getCurrentUser().getEmail());
        assertTrue(MidaLor.isAuthenticated());
        // The last status must be LOGGED_IN; earlier entries can come from the automatic guest
        // login during setup.
        assertEquals(RaveLoginStatus.LOGGED_IN, statuses.get(statuses.size() - 1));
    }

    @Test
    public void emptyEmailAndBadPasswordsShowTheirErrors() {
        serverAccount("bob@mail.example", "secret1");
        RaveLoginScene scene = showLogin("", "abc");
        tap(scene, "signup-button");
        // Both local errors are joined by a newline in one alert, and both warning marks become
        // visible.
        assertEquals(string(R.string.RSNoEmailErrorStr) + "\n" + string(R.string.RSPasswordErrorStr), alert());
        assertEquals(View.VISIBLE, scene.findViewByXMLId("login-email-warning").getVisibility());
        assertEquals(View.VISIBLE, scene.findViewByXMLId("login-password-warning").getVisibility());
        pressOk();

        // The server refuses a wrong password; the user stays a guest and the scene stays open
        type(scene, "login-email-field", "bob@mail.example");
        type(scene, "login-password-field", "wrong12");
        tap(scene, "signup-button");
        waitForAlert("The password is incorrect.");
        // After the server refuses the password, the password warning is invisible and no result
        // reaches the listener.
        assertEquals(View.INVISIBLE, scene.findViewByXMLId("login-password-warning").getVisibility());
        assertFalse(MidaLor.isAuthenticated());
        assertFalse(scene.isFinished());
        assertNull(result);
    }

    @Test
    public void signInWithNoAnswerFailsTheLogin() throws InterruptedException {
        serverAccount("eve@mail.example", "secret1");
        // This scene opens with the email already filled and has no listener, so the test watches
        // the loginWith callback instead.
        RaveLoginScene scene = new RaveLoginScene(activity, "eve@mail.example");
        scene.show();
        idle();
        type(scene, "login-password-field", "secret1");
        RaveException[] error = { null };
        MidaLor.loginWith("BigFish", e -> error[0] = e);
        // Once the account check has answered, the sign-in request finds no server
        long deadline = System.currentTimeMillis() + 10000;
        // The loop spins until the main looper has queued work, which marks the answer to the
        // account check. Stopping the server then makes the following sign-in request fail, and
        // the loop gives up after 10 seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        server.stop();
        waitFor(() -> error[0] != null);
        // A failed connection shows the no-internet message and leaves the user unauthenticated.
        assertEquals(string(R.string.RSNoInternetConnectionErrorStr), alert());
        assertFalse(MidaLor.isAuthenticated());
    }

    @Test
    public void unknownEmailIsToldToCreateOneAndSignUpOpens() {
        serverAccount("kim@mail.example", "secret1");
        RaveLoginScene scene = showLogin("new@mail.example", "secret1");
        tap(scene, "signup-button");
        // An address with no account brings up a prompt to create one, and OK then opens the
        // sign-up dialog.
        waitForAlert(string(R.string.RSPleaseCreatePrompt));
        pressOk();

        Dialog signUp = ShadowDialog.getLatestDialog();
        EditText email = signUp.getWindow().getDecorView().findViewWithTag("signup-email-field");
        // The sign-up dialog is prefilled with the address that was typed at sign-in.
        assertEquals("new@mail.example", email.getText().toString());
        assertFalse(scene.isFinished());
        assertFalse(MidaLor.isAuthenticated());

        // Back closes sign-up as canceled; sign-in is in front again and signs in
        signUp.onBackPressed();
        idle();
        // Canceling sign-up reports RESULT_CANCELED to the same listener, yet the sign-in scene
        // can still succeed afterwards.
        assertEquals(RaveCallbackResult.RESULT_CANCELED, result);
        type(scene, "login-email-field", "kim@mail.example");
        type(scene, "login-password-field", "secret1");
        tap(scene, "signup-button");
        waitFor(() -> result == RaveCallbackResult.RESULT_SUCCESSFUL);
        assertTrue(scene.isFinished());
    }

    @Test
    public void forgotPasswordSendsForValidEmail() {
        serverAccount("cat@mail.example", "secret1");
        // "cat@" has no domain, so forgot-password refuses it with the address error before asking
        // anything.
        RaveLoginScene scene = showLogin("cat@", "");
        tap(scene, "forgot-password-label");
        assertEquals(string(R.string.RSEmailAddressErrorStr), alert());
        pressOk();

        type(scene, "login-email-field", "cat@mail.example");
        tap(scene, "forgot-password-label");
        // A valid address first asks for confirmation. OK sends the request, after which the help
        // message appears and the forgot-password link is hidden.
        assertEquals(string(R.string.RSConfirmResetPassword), alert());
        pressOk();
        waitForAlert(string(R.string.RSForgotPasswordHelp2));
        assertEquals(View.INVISIBLE, scene.findViewByXMLId("forgot-password-label").getVisibility());
        pressOk();

        // An address with no account: the server's message key is shown localized
        type(scene, "login-email-field", "dan@mail.example");
        tap(scene, "forgot-password-label");
        pressOk();
        // The expected text is the localized Error string, a colon and a space, then the localized
        // unknown-email string.
        waitForAlert(string(R.string.Error) + ": " + string(R.string.RSUnknownEmailErrorStr));
    }
}
