/*
 * Keeps the settings in one static Hashtable. loadSettingsFromFile fills it from a JSON resource,
 * initialize fills it from a serialized file in the working context's files dir, and write saves
 * it back to that file. Typed getters convert whatever type a value was stored as, falling back to
 * a default. Without a working context, initialize and write do nothing.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.google.gson.Gson;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * The SDK's persistent key/value store. Values keep their Java types (serialized to a file in
 * the app's files dir); set changes memory only and write persists it.
 */
public class bfgSettings {

    private static final String TAG = "bfgSettings";
    private static final String SETTINGS_FILE = "bfg_settings.dat";
    private static final Hashtable<String, Object> sSettings = new Hashtable<String, Object>();

    private static File settingsFile() {
        Context context = bfgManager.getWorkingContext();
        return context != null ? new File(context.getFilesDir(), SETTINGS_FILE) : null;
    }

    /** Loads the stored settings, if any, over what is in memory. */
    public static synchronized void initialize() {
        File file = settingsFile();
        // Stored values overwrite keys already in memory, so values saved earlier win over ones
        // loaded from a JSON resource before this call.
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                sSettings.putAll((Hashtable<String, Object>) in.readObject());
            } catch (Exception e) {
                bfgLog.e(TAG, "Cannot read settings", e);
            }
        }
    }

    public static synchronized void destroy() {
        sSettings.clear();
    }

    public static synchronized void write() {
        File file = settingsFile();
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // The whole table is written in one go, replacing the file. A value that is not
            // Serializable makes the write fail, which is only logged.
            out.writeObject(new Hashtable<String, Object>(sSettings));
        } catch (Exception e) {
            bfgLog.e(TAG, "Cannot write settings", e);
        }
    }

    /** Puts every top-level entry of res/raw/<name>.json into the settings. */
    public static void loadSettingsFromFile(String name) {
        Hashtable<String, Object> values = bfgUtils.getJSONObjectFromRes(name);
        if (values != null) {
            sSettings.putAll(values);
        } else {
            bfgLog.w(TAG, "No settings file " + name);
        }
    }

    public static Object get(String key) {
        return sSettings.get(key);
    }

    public static Object get(String key, Object defaultValue) {
        Object value = sSettings.get(key);
        return value != null ? value : defaultValue;
    }

    /** A null value removes the key. */
    public static void set(String key, Object value) {
        // A Hashtable cannot hold null values, so null means removal.
        if (value == null) {
            sSettings.remove(key);
        } else {
            sSettings.put(key, value);
        }
    }

    public static String getString(String key, String defaultValue) {
        Object value = sSettings.get(key);
        // Any stored type is rendered with toString; for example, the Integer 3 becomes "3".
        return value != null ? value.toString() : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = sSettings.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Numbers count as true when nonzero. Strings follow Boolean.parseBoolean, so "TRUE"
            // is true and "yes" is false rather than the default.
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static int getInteger(String key, int defaultValue) {
        Object value = sSettings.get(key);
        if (value instanceof Number) {
            // Fractional numbers are truncated, e.g. 2.9 gives 2; a string that does not parse
            // gives the default.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getLong(String key, long defaultValue) {
        Object value = sSettings.get(key);
        if (value instanceof Number) {
            // Same conversions as getInteger, widened to long.
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String writeToJSON(Hashtable<String, Object> table) {
        // Serializes the table passed in, not the stored settings.
        return new Gson().toJson(table);
    }
}
