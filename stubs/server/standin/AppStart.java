// The start (not a test of the default run): the game's launcher under Robolectric, standing in for the device.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the stand-in server, launches the app's launcher activity as the host does, points the
 * SDK's settings at the server before the activity resumes, runs the main looper through the
 * start (until the startup settings are in, at most 10 s) and ends. The app's log lines go to
 * stdout (robolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("== start: " + launch.getComponent().getClassName() + ", stand-in server " + server.url());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();

            String url = server.url();
            bfgSettings.set("mts_serverdomain", url);
            bfgSettings.set("bfg_reporting_url", url + "/reporting/v1/events");
            bfgSettings.set("bfg_game_token_url", url + "/gametoken/v1/token");
            bfgSettings.set("bfg_interstitial_service", url + "/scenario/v1/scenario");
            bfgSettings.set("bfg_interstitial_transitions_service", url + "/scenario/v1/transitions");
            bfgSettings.set("bfg_referral_server", url);
            bfgSettings.set("newsletter_service", url + "/newsletter/v1/subscribe");

            controller.start().postCreate(null).resume().visible();
            long end = System.currentTimeMillis() + 10000;
            while (bfgSettings.get("rating_url") == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            bfgManagerInternal sdk = (bfgManagerInternal) bfgManager.sharedInstance();
            System.out.println("== SDK initialized: " + bfgManager.isInitialized() + ", resumed: " + bfgManager.activitiesStateResumed()
                    + ", session " + bfgSettings.get("session_id") + " (" + sdk.sessionStartType + ")");
            System.out.println("== startup settings: " + (bfgSettings.get("rating_url") != null ? "received, rating_url " + bfgSettings.get("rating_url") : "not received"));
            int queued = 0;
            while (Cocos2dxHelper.takeGLEvent() != null) {
                queued++;
            }
            System.out.println("== GL thread: " + queued + " event(s) queued for the game's native library (not here, so not run)");

            controller.pause().stop().destroy();
            bfgManager.destroy();
            System.out.println("== end");
        } finally {
            server.stop();
        }
    }
}
