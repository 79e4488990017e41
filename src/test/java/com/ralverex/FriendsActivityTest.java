/*
 * Starts the game's main activity from the package's launch intent and follows the SDK through
 * that activity's lifecycle. After create, the SDK is initialized with the activity as parent but
 * is not resumed, and no session id exists. After resume, a session id is stored with start type
 * "launch" and exactly one event is queued for the GL thread. After pause and stop, a session end
 * time is recorded. The @After hook destroys the SDK so its static state does not leak into the
 * next test.
 */
package com.ralverex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralverex.bigfish.BigFishNativeBridge;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    @After
    public void stopSdk() {
        bfgManager.destroy();
    }

    @Test
    public void launcherStartsSdkAndSessionAndForwardsLifecycle() {
        // Drains GL events left over from earlier work, so the exactly-one check after resume
        // counts only what this launch queued.
        while (Cocos2dxHelper.takeGLEvent() != null) { }
        // The host starts the manifest's launcher
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralverex");
        assertEquals(FriendsActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, launch).create();
        FriendsActivity activity = controller.get();
        assertTrue(bfgManager.isInitialized());
        assertSame(activity, bfgManager.getParentViewController());
        assertFalse(bfgManager.activitiesStateResumed());
        assertNull(bfgSettings.get("session_id"));

        controller.start().postCreate(null).resume().visible();
        // The main looper is paused under Robolectric, so it is idled to run the work posted by
        // resume before the session and GL-queue assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.activitiesStateResumed());
        assertNotNull(bfgSettings.get("session_id"));
        assertEquals("launch", ((bfgManagerInternal) bfgManager.sharedInstance()).sessionStartType);
        // No dashboard: the continue message starts the game, queued for the GL thread
        assertNotNull(Cocos2dxHelper.takeGLEvent());
        assertNull(Cocos2dxHelper.takeGLEvent());
        // game preferences from res/values/game.xml
        assertFalse(BigFishNativeBridge.IsFullGame());
        assertTrue(BigFishNativeBridge.IsEnabledCryptedSavefiles());

        // Pausing and stopping, not destroying, is enough to end the resumed state and write the
        // session end time.
        controller.pause().stop();
        assertFalse(bfgManager.activitiesStateResumed());
        assertNotNull(bfgSettings.get("session_endtime"));
        controller.destroy();
    }
}
