// Stand-in for the sign-in service SDK: the settings given by the JSON config or set in code.
package co.midalor.sdk;

import java.util.HashMap;
import java.util.Map;

public class RaveSettings {
    private static final Map<String, Object> sValues = new HashMap<>();

    public static class Android {
        public static final String SkipPermissionChecks = "RaveSettings.Android.SkipPermissionChecks";
    }

    public static void set(String key, Object value) {
        sValues.put(key, value);
    }

    public static Object get(String key) {
        return sValues.get(key);
    }

    static void clear() {
        sValues.clear();
    }
}
