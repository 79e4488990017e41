package com.telvator.bfglib;

/**
 * One tracking vendor of the startup settings and its settings.
 */
public class bfgStartupTrackingParams {

    /**
     * Both stay null when their key is missing from the vendor entry.
     */
    private String vendor;
    private bfgVendorSettings setting;

    public String getVendor() {
        return vendor;
    }

    public bfgVendorSettings getSetting() {
        return setting;
    }
}
