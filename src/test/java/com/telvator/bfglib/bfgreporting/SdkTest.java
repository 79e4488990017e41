/*
 * Base class for the reporting tests. Before each test it clears the sign-in singletons, starts a
 * local HTTP server, creates a Root activity and sets the reporting URL before the activity is
 * resumed. Subclasses send notifications with post() and read back what the server recorded with
 * reported(). stopSdk destroys the manager and stops the server.
 */
package com.telvator.bfglib.bfgreporting;

import static testing.MainLooper.waitFor;

import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Starts the SDK under a root activity, reporting to the stand-in server from the first resume on. */
public abstract class SdkTest {

    /**
     * Initializes the manager from its own onCreate, so create() alone sets up the SDK without the
     * test calling initializeWithActivity.
     */
    public static class Root extends bfgActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            bfgManager.initializeWithActivity(this, savedInstanceState);
            super.onCreate(savedInstanceState);
        }
    }

    protected StandInServer server;
    protected ActivityController<Root> root;

    @Before
    public void startSdk() throws Exception {
        freshProcess();
        server = StandInServer.start();
        // Only create() at first: the reporting URL is set after initialization and before
        // resume(), which is when the session reporting starts.
        root = Robolectric.buildActivity(Root.class).create();
        bfgSettings.set("bfg_reporting_url", server.url() + "/reporting/v1/events");
        root.start().resume().visible();
    }

    @After
    public void stopSdk() {
        bfgManager.destroy();
        server.stop();
    }

    /**
     * Singletons as a new process has them: bfgManager.destroy() keeps the sign-in wrapper of the
     * SDK stopped before (this JVM ran others).
     */
    static void freshProcess() throws Exception {
        // Clears the private static sInstance fields, so the next sharedInstance call builds new
        // objects.
        field(bfgRave.class, "sInstance").set(null, null);
        field(bfgRaveInternal.class, "sInstance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, private ones included;
        // setAccessible permits the write.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void post(String name, Object object) {
        // The tests check its effects right after it returns.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }

    /** Names of the events the reporting route recorded, in order. */
    List<String> reported() throws Exception {
        List<String> names = new ArrayList<>();
        // The whole body is read as UTF-8 and only each event's "event" name is kept.
        try (InputStream in = new URL(server.url() + "/reporting/v1/events").openStream()) {
            for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events")) {
                names.add(e.getAsJsonObject().get("event").getAsString());
            }
        }
        return names;
    }
}
