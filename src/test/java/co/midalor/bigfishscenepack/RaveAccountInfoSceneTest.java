/*
 * Robolectric tests of the account-info scene for a signed-in user. They cover the labels and
 * hidden buttons, display-name validation and saving, a stored birthdate surviving a name change,
 * and signing out. Each test signs in through the base class, shows the scene with the shared
 * listener, and runs the main looper until the listener reports a result.
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.telvator.bfglib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RaveAccountInfoSceneTest extends SceneTestBase {

    private RaveAccountInfoScene showAccount() {
        // signedIn sets the display name to the address's part before '@', and the first test's
        // assertions rely on that.
        signedIn("ivy@mail.example", "secret1");
        return showScene();
    }

    private RaveAccountInfoScene showScene() {
        RaveAccountInfoScene scene = new RaveAccountInfoScene(activity);
        scene.setListener(listener);
        scene.show();
        idle();
        return scene;
    }

    @Test
    public void showsTheUserRefusesShortNamesAndSavesChanges() {
        RaveAccountInfoScene scene = showAccount();
        assertEquals("ivy@mail.example", ((TextView) scene.findViewByXMLId("email-label")).getText().toString());
        assertEquals("Not ivy? Sign out", ((TextView) scene.findViewByXMLId("signout-button")).getText().toString());
        assertEquals(View.GONE, scene.findViewByXMLId("signin-button").getVisibility());
        assertEquals(View.GONE, scene.findViewByXMLId("save-button").getVisibility());

        EditText name = (EditText) scene.findViewByXMLId("display-name-label");
        name.requestFocus();
        name.setText("abc");
        // Editing the name is what reveals the save button, which starts out hidden.
        assertEquals(View.VISIBLE, scene.findViewByXMLId("save-button").getVisibility());
        tap(scene, "save-button");
        // A three-letter name is refused with the length error and is not saved, so the name is
        // unchanged after OK.
        assertEquals(string(R.string.RSScreenNameLengthErrorStr), alert());
        pressOk();
        assertEquals("ivy", MidaLor.getCurrentUser().getDisplayName());

        // Leading and trailing spaces are trimmed before saving, as the next assertion on the
        // stored name shows. A successful save finishes the scene.
        name.setText(" Ivy Rose ");
        tap(scene, "save-button");
        waitFor(() -> result != null);
        assertEquals(RaveCallbackResult.RESULT_SUCCESSFUL, result);
        assertEquals("Ivy Rose", MidaLor.getCurrentUser().getDisplayName());
        assertTrue(scene.isFinished());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void storedBirthdateSurvivesANameChangeInADayFirstLocale() {
        signedIn("joy@mail.example", "secret1");
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        Date birthdate = new GregorianCalendar(1999, Calendar.MARCH, 15).getTime();
        changes.setBirthdate(birthdate);
        // The birthdate is pushed to the account before the scene opens; idle runs the main-thread
        // work queued by the push.
        MidaLor.usersManager.pushUserChanges(changes, e -> { });
        idle();
        RaveAccountInfoScene scene = showScene();

        EditText name = (EditText) scene.findViewByXMLId("display-name-label");
        name.requestFocus();
        name.setText("Joy Day");
        tap(scene, "save-button");
        waitFor(() -> result != null);
        // The save must not raise any alert.
        assertEquals("", alert());
        assertEquals(birthdate, MidaLor.getCurrentUser().getBirthdate());
    }

    @Test
    public void signOutLogsOut() {
        RaveAccountInfoScene scene = showAccount();
        tap(scene, "signout-button");
        waitFor(() -> result != null);

        assertEquals(RaveCallbackResult.RESULT_SUCCESSFUL, result);
        assertFalse(MidaLor.isAuthenticated());
        // Sign-out must record LOGGED_OUT among the statuses, report success and finish the scene.
        assertTrue(statuses.contains(RaveLoginStatus.LOGGED_OUT));
        assertTrue(scene.isFinished());
    }
}
