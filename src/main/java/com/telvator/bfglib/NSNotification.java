/*
 * Immutable pair of a name and a payload. notificationWithName is the only way to build one, and
 * observers read both back through the getters.
 */
package com.telvator.bfglib;

/**
 * A named notification with an optional object, delivered by NSNotificationCenter.
 */
public class NSNotification {

    private final String mName;
    private final Object mObject;

    private NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }
}
