// Stand-in for the sign-in service SDK's logger: writes to the Android log.
package co.midalor.util.logger;

import android.util.Log;

public class RaveLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
