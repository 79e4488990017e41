/*
 * Holds one startup notification as stored in the settings: its date window, message id, show-once
 * value, title and message, the button titles, the second button's link and link type, last
 * modification date and language. Read-only getters expose each field.
 */
package com.telvator.bfglib;

import java.io.Serializable;

/**
 * One startup notification (a dialog shown in its date window); kept in the settings.
 * Dates are "yyyy-MM-dd'T'HH:mm:ssZ", e.g. "2016-01-01T00:00:00+0000".
 */
public class bfgStartupNotificationParams implements Serializable {

    /**
     * Instances are Java-serialized into the settings file, so changing this value would make
     * stored notifications unreadable, and bfgSettings.initialize would then load nothing from
     * that file.
     */
    private static final long serialVersionUID = 1L;

    private String start_date_time;
    private String end_date_time;
    /**
     * Unset int fields read as 0, while unset String fields read as null.
     */
    private int message_id;
    private int show_once;
    private String title;
    private String message;
    private String cancel_button_title;
    private String other_button_title;
    private String other_button_link;
    private String other_button_link_type;
    private String last_modified_date_time;
    private String language;

    public String getStartDateTime() {
        return start_date_time;
    }

    public String getEndDateTime() {
        return end_date_time;
    }

    public int getMessageId() {
        return message_id;
    }

    public int getShowOnce() {
        return show_once;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCancelButtonTitle() {
        return cancel_button_title;
    }

    public String getOtherButtonTitle() {
        return other_button_title;
    }

    public String getOtherButtonLink() {
        return other_button_link;
    }

    public String getOtherButtonLinkType() {
        return other_button_link_type;
    }

    public String getLastModifiedDateTime() {
        return last_modified_date_time;
    }

    public String getLanguage() {
        return language;
    }
}
