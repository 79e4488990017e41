/*
 * Keeps a list of observer registrations, each an object, a method name and a notification name,
 * and calls the matching methods by reflection. initialize must run before defaultCenter returns a
 * center, and destroy drops both the pending delayed posts and the instance. A post collects the
 * registrations for its name under the list lock, then calls them outside it, either at once or
 * later on the main thread.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide notification bus. Observers register a public method taking one NSNotification,
 * which is called by name for every notification posted under the registered name.
 */
public class NSNotificationCenter {

    private static final String TAG = "NSNotificationCenter";
    /**
     * The single shared center, created and cleared under the class lock.
     */
    private static NSNotificationCenter sDefaultCenter = null;

    private static class Registration {
        final Object observer;
        final String methodName;
        final String name;

        Registration(Object observer, String methodName, String name) {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
        }
    }

    /**
     * Guarded by its own monitor; registration order is also delivery order.
     */
    private final List<Registration> mRegistrations = new ArrayList<Registration>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void initialize() {
        if (sDefaultCenter == null) {
            sDefaultCenter = new NSNotificationCenter();
        }
    }

    public static synchronized void destroy() {
        if (sDefaultCenter != null) {
            // Delayed posts still queued are dropped, so they never reach observers after destroy.
            sDefaultCenter.mMainHandler.removeCallbacksAndMessages(null);
            sDefaultCenter = null;
        }
    }

    /** Null before initialize and after destroy. */
    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /**
     * A repeat of the same observer, method and name is ignored, so one post calls that method
     * only once.
     */
    public void addObserver(Object observer, String methodName, String notificationName, Object object) {
        synchronized (mRegistrations) {
            for (Registration r : mRegistrations) {
                if (r.observer == observer && r.methodName.equals(methodName) && r.name.equals(notificationName)) {
                    return;
                }
            }
            mRegistrations.add(new Registration(observer, methodName, notificationName));
        }
    }

    public void removeObserver(Object observer) {
        synchronized (mRegistrations) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = mRegistrations.size() - 1; i >= 0; --i) {
                if (mRegistrations.get(i).observer == observer) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    /**
     * Removes only the observer's registrations under this name, whatever their method.
     */
    public void removeObserver(Object observer, String notificationName, Object object) {
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; --i) {
                Registration r = mRegistrations.get(i);
                if (r.observer == observer && r.name.equals(notificationName)) {
                    mRegistrations.remove(i);
                }
            }
        }
    }

    /** A delay of 0 delivers at once on the calling thread; a later one on the main looper. */
    public void postNotification(final NSNotification notification, long delay) {
        // A zero or negative delay delivers synchronously; a delay of 500 runs deliver on the main
        // thread about half a second later.
        if (delay <= 0) {
            deliver(notification);
        } else {
            mMainHandler.postDelayed(new Runnable() {
                public void run() {
                    deliver(notification);
                }
            }, delay);
        }
    }

    /** Delivers at once on the calling thread through the default center. */
    public static void dispatchNotification(NSNotification notification) {
        // Does nothing before initialize or after destroy.
        NSNotificationCenter center = defaultCenter();
        if (center != null) {
            center.deliver(notification);
        }
    }

    private void deliver(NSNotification notification) {
        // A copy, so observers may add or remove registrations while being called.
        List<Registration> targets = new ArrayList<Registration>();
        synchronized (mRegistrations) {
            for (Registration r : mRegistrations) {
                if (r.name.equals(notification.getName())) {
                    targets.add(r);
                }
            }
        }
        for (Registration r : targets) {
            try {
                // The method is looked up on every delivery and must be public and take exactly
                // one NSNotification; getMethod also finds inherited public methods.
                Method method = r.observer.getClass().getMethod(r.methodName, NSNotification.class);
                method.invoke(r.observer, notification);
            } catch (InvocationTargetException e) {
                bfgLog.e(TAG, "Observer " + r.methodName + " failed for " + r.name, e.getCause());
            } catch (Exception e) {
                bfgLog.e(TAG, "Cannot call observer " + r.methodName + " for " + r.name, e);
            }
        }
    }
}
