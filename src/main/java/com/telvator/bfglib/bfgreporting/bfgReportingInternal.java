package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-session SDK statistics: the log session's start, the dashboard's no-connection skips
 * (summed over all sessions in setting "gdn_no_internet"), sent as one "sdk_stats" event at the
 * session end.
 */
public class bfgReportingInternal {

    static int sGDNNoInternet = 0;
    /**
     * 0 until beginLogSession; sendSDKStats then omits the duration.
     */
    private static long sLogSessionStart = 0;

    public static void beginLogSession() {
        sLogSessionStart = System.currentTimeMillis();
    }

    /** Adds this session's skips to the stored total. */
    public static void updateGDNStats() {
        // A stored 3 plus 2 this session stores 5. The counter is reset so the same skips are not
        // added twice.
        bfgSettings.set("gdn_no_internet", bfgSettings.getInteger("gdn_no_internet", 0) + sGDNNoInternet);
        sGDNNoInternet = 0;
    }

    public static void sendSDKStats() {
        Map<String, Object> fields = new HashMap<String, Object>();
        // Eight hex digits, zero-padded: 0x10203 gives "00010203".
        fields.put("sdk_version", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        fields.put("gdn_no_internet", bfgSettings.getInteger("gdn_no_internet", 0));
        if (sLogSessionStart != 0) {
            // Whole seconds, rounded down: 90500 ms gives 90.
            fields.put("log_session_seconds", (System.currentTimeMillis() - sLogSessionStart) / 1000);
        }
        bfgKTCustomEventManager.queueEvent("sdk_stats", fields);
    }
}
