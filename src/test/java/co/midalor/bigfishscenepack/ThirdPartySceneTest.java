/*
 * Checks under Robolectric that the third-party login and connect scenes both hide their back
 * button, and that a tap on it leaves the login scene open. It then signs in through the connect
 * scene and checks that the server's account is attached to the current guest. It relies on the
 * helpers and the activity from SceneTestBase (serverAccount, tap, type, idle, waitFor).
 */
package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import co.midalor.bigfishscenepack.ui.scene.impl.ConnectThirdPartyScene;
import co.midalor.bigfishscenepack.ui.scene.impl.LoginThirdPartyScene;
import co.midalor.sdk.MidaLor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartySceneTest extends SceneTestBase {

    @Test
    public void backButtonIsHiddenAndConnectSceneConnectsBigFish() {
        serverAccount("joe@mail.example", "secret1");
        LoginThirdPartyScene login = new LoginThirdPartyScene(activity);
        login.show();
        idle();
        assertEquals(View.GONE, login.findViewByXMLId("back-button").getVisibility());
        tap(login, "back-button");
        assertFalse(login.isFinished());
        login.finish();

        // Read before connecting, so the final assertions can prove the email was added to this
        // same user rather than to a new one.
        String guestId = MidaLor.getCurrentUser().getRaveId();
        ConnectThirdPartyScene connect = new ConnectThirdPartyScene(activity);
        connect.show();
        idle();
        assertEquals(View.GONE, connect.findViewByXMLId("back-button").getVisibility());
        type(connect, "login-email-field", "joe@mail.example");
        type(connect, "login-password-field", "secret1");
        tap(connect, "signup-button");
        // Sign-in finishes asynchronously after the tap, so the test polls until the SDK reports
        // authentication before reading the user.
        waitFor(MidaLor::isAuthenticated);

        // The guest keeps its id and now has the BigFish account
        assertEquals(guestId, MidaLor.getCurrentUser().getRaveId());
        assertEquals("joe@mail.example", MidaLor.getCurrentUser().getEmail());
    }
}
