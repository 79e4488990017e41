package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Identifiers, resources, the pasteboard (small persisted tables) and URL keyword filling for
 * the SDK. Everything runs on the root activity's context.
 */
public class bfgUtils {

    private static final String TAG = "bfgUtils";
    private static final String NO_UDID = "0000000000000000000000000000000000000000";
    /** Vendor windows, e.g. "2016-01-01T00:00:00+0000" or "...Z". */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

    private static Context sContext = null;

    /**
     * Prefers the manager's base context and falls back to the one kept by initialize; with
     * neither, callers throw, so use this only between initialize and destroy.
     */
    private static Context context() {
        Context context = bfgManager.getBaseContext();
        return context != null ? context : sContext;
    }

    public static void initialize() {
        // Keeps the application context, so this static field does not hold an activity; the base
        // context must be set when this runs.
        sContext = bfgManager.getBaseContext().getApplicationContext();
    }

    public static void destroy() {
        sContext = null;
    }

    public static String bfgUDID() {
        return bfgSettings.getString("BFGUDID", NO_UDID);
    }

    /** No advertising-id service is linked into this build, so there is none. */
    public static String googleAid() {
        return null;
    }

    /** The advertising id the Amazon platform keeps in secure settings; null elsewhere. */
    public static String amazonAid() {
        // Null when the key is absent.
        return Settings.Secure.getString(context().getContentResolver(), "advertising_id");
    }

    public static String getUniqueIdentifier() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppIdentifier() {
        return context().getPackageName();
    }

    public static String getAppVersionCode() {
        PackageInfo info = packageInfo();
        // The version code as a decimal string; null when the package lookup failed.
        return info != null ? String.valueOf(info.versionCode) : null;
    }

    private static PackageInfo packageInfo() {
        try {
            Context context = context();
            // Flag 0 asks for no extra fields; versionCode and versionName are filled anyway.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            bfgLog.e(TAG, "No package info", e);
            return null;
        }
    }

    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int getResourceId(Context context, String type, String name) {
        // Returns 0 when no such resource exists; callers test for 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The string resource of that name, or null when there is none. */
    public static String getStringFromRes(String name) {
        Context context = context();
        int id = getResourceId(context, "string", name);
        return id != 0 ? context.getString(id) : null;
    }

    /** res/raw/<name>.json as a Hashtable (objects become Hashtable, arrays Vector); null if absent. */
    public static Hashtable<String, Object> getJSONObjectFromRes(String name) {
        Context context = context();
        int id = getResourceId(context, "raw", name);
        if (id == 0) {
            return null;
        }
        // The stream is closed on success and on failure.
        try (InputStream in = context.getResources().openRawResource(id)) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The file must hold a JSON object at top level; anything else ends in the catch and
            // returns null.
            return (Hashtable<String, Object>) fromJSON(new JSONObject(json));
        } catch (Exception e) {
            bfgLog.e(TAG, "Cannot read raw resource " + name, e);
            return null;
        }
    }

    private static Object fromJSON(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSON nulls are skipped because Hashtable throws on a null value; array elements
                // have no such filter, so a null element stays JSONObject.NULL.
                if (!object.isNull(key)) {
                    table.put(key, fromJSON(object.get(key)));
                }
            }
            return table;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Vector<Object> vector = new Vector<Object>();
            for (int i = 0; i < array.length(); ++i) {
                vector.add(fromJSON(array.get(i)));
            }
            return vector;
        }
        // Strings, numbers and booleans pass through unchanged.
        return value;
    }

    private static File pasteboardFile(String name) {
        // The name is used as the file name in the app's files directory, one file per table.
        return new File(context().getFilesDir(), name);
    }

    /** The stored table of that name; an empty one when none is stored. */
    public static Hashtable getPasteboardItem(String name) {
        File file = pasteboardFile(name);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // An unreadable file or one holding another type is logged and treated like a
                // missing file.
                return (Hashtable) in.readObject();
            } catch (Exception e) {
                bfgLog.e(TAG, "Cannot read pasteboard " + name, e);
            }
        }
        return new Hashtable();
    }

    public static void setPasteboardItem(String name, Hashtable value) {
        // Replaces the whole file; every key and value must be Serializable, or the write is only
        // logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pasteboardFile(name)))) {
            out.writeObject(value);
        } catch (Exception e) {
            bfgLog.e(TAG, "Cannot write pasteboard " + name, e);
        }
    }

    public static String replaceString(String src, String token, String value) {
        // Replaces every occurrence; a null value removes the token. For example, "a/VAR_X/b" with
        // null gives "a//b".
        return src.replace(token, value != null ? value : "");
    }

    /** Fills the UI type a link is opened from (VAR_UI_TYPE). */
    public static String replace_UILINK_Keywords(String url, String uiType) {
        return replaceString(url, "VAR_UI_TYPE", uiType);
    }

    /** Fills VAR_LANGUAGE, VAR_BUNDLE_ID, VAR_APP_VERSION and VAR_BFGUDID; the other arguments are unused. */
    public static String replaceURLKeywords(Object unused1, Object unused2, String url, Object unused3) {
        // Read once, for VAR_APP_VERSION; without package info that token is removed.
        PackageInfo info = packageInfo();
        url = replaceString(url, "VAR_LANGUAGE", userPreferredLanguage());
        url = replaceString(url, "VAR_BUNDLE_ID", getAppIdentifier());
        url = replaceString(url, "VAR_APP_VERSION", info != null ? info.versionName : null);
        return replaceString(url, "VAR_BFGUDID", bfgUDID());
    }

    /** The path with VAR_SERVER set to the server held under settingsKey (else defaultServer) and the other keywords filled. */
    public static String standardizeGetURL(String settingsKey, String defaultServer, String pathTemplate) {
        String server = bfgSettings.getString(settingsKey, defaultServer);
        return replaceURLKeywords(null, null, replaceString(pathTemplate, "VAR_SERVER", server), null);
    }

    /** Whether the dashboard may be shown at all (setting "show_dashboard", default true). */
    public static boolean isShowDashboard() {
        return bfgSettings.getBoolean("show_dashboard", true);
    }

    /** An intent that opens the app with a link (ACTION_VIEW with data). */
    public static boolean isIntentFromDeepLink(Intent intent) {
        // Any ACTION_VIEW with data counts, whatever its scheme.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /**
     * True when now lies in [begin, end]. Without a begin the feature is off; without an end it
     * stays on. A date that does not parse turns it off.
     */
    public static boolean isDateEnabled(String begin, String end) {
        if (begin == null) {
            return false;
        }
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe to share; Locale.US
            // keeps parsing independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Date now = new Date();
            // Both ends are inclusive: a time equal to begin or to end counts as on.
            if (now.before(format.parse(begin))) {
                return false;
            }
            // End is parsed only after begin has passed, and a bad end also turns the feature off.
            return end == null || !now.after(format.parse(end));
        } catch (Exception e) {
            bfgLog.e(TAG, "Cannot parse date window " + begin + " - " + end, e);
            return false;
        }
    }

    public static void postBfgNotificationLog(String message) {
        bfgLog.d("bfgNotificationLog", message);
    }

    /** The store's licence key the startup settings deliver (setting "android_store_key"). */
    public static String getAndroidStoreKey() {
        return bfgSettings.getString("android_store_key", null);
    }
}
