/*
 * Holds the startup settings answer as plain fields with getters. Every field is a boxed or
 * reference type, so a setting the answer lacks reads back as null. Only the vendor list has a
 * default and a null guard.
 */
package com.telvator.bfglib;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup settings answer; Gson fills the fields from the JSON keys of the same names.
 */
public class bfgStartupResponseParams {

    private String app_store_id;
    private String app_store;
    private String rating_url;
    private String review_url;
    /**
     * Boxed Integers are null when unset, so callers must check before unboxing to int.
     */
    private Integer ratings_prompt;
    private Integer crash_analytics;
    private Integer reporting_percentage;
    /**
     * Has no default and no guard, so unlike getVendors this getter can return null.
     */
    private List<bfgStartupNotificationParams> notifications;
    /**
     * The initializer gives an empty list, but the field can still be set to null, hence the guard
     * in getVendors.
     */
    private List<bfgStartupTrackingParams> vendors = new ArrayList<bfgStartupTrackingParams>();
    private Integer vmode_override;
    private Integer gdn_enabled;

    public String getAppStoreId() {
        return app_store_id;
    }

    public String getAppStore() {
        return app_store;
    }

    public String getRatingUrl() {
        return rating_url;
    }

    public String getReviewUrl() {
        return review_url;
    }

    public Integer getRatingsPrompt() {
        return ratings_prompt;
    }

    public Integer getCrashAnalytics() {
        return crash_analytics;
    }

    public Integer getReportingPercentage() {
        return reporting_percentage;
    }

    public List<bfgStartupNotificationParams> getNotifications() {
        return notifications;
    }

    /** Empty, never null, when the answer has no vendors. */
    public List<bfgStartupTrackingParams> getVendors() {
        // On null it returns a new empty list each time, so anything added to that list does not
        // reach this object.
        return vendors != null ? vendors : new ArrayList<bfgStartupTrackingParams>();
    }

    public Integer getVModeOverride() {
        return vmode_override;
    }

    public Integer getGdnEnabled() {
        return gdn_enabled;
    }
}
