/*
 * Robolectric tests of the email sign-up scene under locale qualifiers. In en-GB a new account is
 * created and signed in with no newsletter choice sent; a taken address opens sign-in prefilled.
 * In en-US a birth year making the user 13 is refused, and in en-CA the newsletter checkbox value
 * reaches the server. The locale decides the layout: normal-appearance visible for en-GB,
 * coppa-appearance with a birth-year row for en-US, normal-appearance invisible for en-CA.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;

import com.telvator.bfglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.AccountRoutes;

@RunWith(RobolectricTestRunner.class)
public class RaveSignUpEmailSceneTest extends SceneTestBase {

    private RaveSignUpEmailScene showSignUp(String email, String password) {
        RaveSignUpEmailScene scene = new RaveSignUpEmailScene(activity, null);
        scene.setListener(listener);
        scene.show();
        idle();
        type(scene, "signup-email-field", email);
        type(scene, "signup-password-field", password);
        return scene;
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void newAccountIsCreatedAndSignedIn() {
        RaveSignUpEmailScene scene = showSignUp("eve@mail.example", "secret1");
        assertEquals(View.VISIBLE, scene.findViewByXMLId("normal-appearance").getVisibility());
        tap(scene, "signup-button");
        waitFor(() -> result != null);

        assertEquals(RaveCallbackResult.RESULT_SUCCESSFUL, result);
        assertTrue(scene.isFinished());
        assertTrue(MidaLor.isAuthenticated());
        assertEquals("eve@mail.example", MidaLor.getCurrentUser().getEmail());
        // A successful sign-up also saves the address as the last used one.
        assertEquals("eve@mail.example", BFIDConnectPlugin.getLastUsedEmailAddress());
        // Null means no newsletter choice reached the server for this address.
        assertNull(AccountRoutes.newsletterChoice("eve@mail.example"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void takenEmailShowsTheErrorAndOpensSignIn() {
        serverAccount("fay@mail.example", "secret1");
        RaveSignUpEmailScene scene = showSignUp("fay@mail.example", "other12");
        tap(scene, "signup-button");
        // The server refuses a duplicate address with a message that names it.
        waitForAlert("An account already exists for fay@mail.example.");
        pressOk();

        // The latest dialog is the sign-in scene opened by OK. The sign-up scene stays open and
        // the listener is not called.
        Dialog signIn = ShadowDialog.getLatestDialog();
        EditText email = signIn.getWindow().getDecorView().findViewWithTag("login-email-field");
        assertEquals("fay@mail.example", email.getText().toString());
        assertFalse(scene.isFinished());
        assertFalse(MidaLor.isAuthenticated());
        assertNull(result);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usUnderAgeBirthYearIsRefused() {
        RaveSignUpEmailScene scene = showSignUp("gus@mail.example", "secret1");
        assertEquals(View.VISIBLE, scene.findViewByXMLId("coppa-appearance").getVisibility());
        ViewGroup yearRow = (ViewGroup) scene.findViewByXMLId("signup-birthday-label").getParent();
        // The year spinner is taken as the second child of the row that holds the birthday label.
        Spinner years = (Spinner) yearRow.getChildAt(1);
        // Index 13 selects the current year minus 13, as the birthYear assertion shows; with year
        // Y it selects Y-13.
        years.setSelection(13);
        idle();
        tap(scene, "signup-button");
        assertEquals(string(R.string.BFCoppaEligibility), alert());
        pressOk();

        // Failing the age check ends sign-up as canceled and closes the scene. The listener data
        // has passedCoppaCheck false and the chosen year.
        assertEquals(RaveCallbackResult.RESULT_CANCELED, result);
        assertFalse(data.passedCoppaCheck);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 13), data.birthYear);
        assertTrue(scene.isFinished());
        assertFalse(MidaLor.isAuthenticated());
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void canadaSendsTheNewsletterChoice() {
        RaveSignUpEmailScene scene = showSignUp("hal@mail.example", "secret1");
        assertEquals(View.INVISIBLE, scene.findViewByXMLId("normal-appearance").getVisibility());
        // Tapping the off box shows the on box, and the choice reaches both the listener data and
        // the server.
        tap(scene, "newsletter-checkbox-off");
        assertEquals(View.VISIBLE, scene.findViewByXMLId("newsletter-checkbox-on").getVisibility());
        tap(scene, "signup-button");
        waitFor(() -> result != null);

        assertEquals(RaveCallbackResult.RESULT_SUCCESSFUL, result);
        assertTrue(data.acceptedNewsletter);
        assertEquals(Boolean.TRUE, AccountRoutes.newsletterChoice("hal@mail.example"));
    }
}
