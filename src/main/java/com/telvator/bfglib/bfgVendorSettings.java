/*
 * Holds one tracking vendor's settings as raw strings.
 */
package com.telvator.bfglib;

/**
 * A tracking vendor's settings; dates are "yyyy-MM-dd'T'HH:mm:ssX", e.g. "2016-01-01T00:00:00Z".
 */
public class bfgVendorSettings {

    /**
     * The dates are kept unparsed; this class neither parses nor checks them, so a malformed value
     * is returned exactly as stored.
     */
    private String start_datetime;
    private String end_datetime;
    private String app_id;
    private String app_version;
    private String api_key1;
    private String api_key2;

    public String getStartDatetime() {
        return start_datetime;
    }

    public String getEndDatetime() {
        return end_datetime;
    }

    public String getAppId() {
        return app_id;
    }

    public String getAppVersion() {
        return app_version;
    }

    public String getApiKey1() {
        return api_key1;
    }

    public String getApiKey2() {
        return api_key2;
    }
}
