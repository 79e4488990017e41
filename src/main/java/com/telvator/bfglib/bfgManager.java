/*
 * Keeps one process-wide manager that holds the root activity, a table of activities and a nested
 * pause counter. Static methods forward activity lifecycle events and runnables to the
 * bfgManagerInternal instance that initializeWithActivity creates. initializeWithActivity must run
 * first: most wrappers do nothing or return false or null while no instance exists, and destroy
 * runs cleanup and drops the instance so a later call builds a new one. pauseApp and resumeApp
 * count nested requests and tell the registered delegates only when the app first pauses and when
 * it fully resumes.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class bfgManager {

    private static final String TAG = "bfgManager";
    /**
     * Activities keyed for closeAllActivities, which finishes every key and then empties the
     * table.
     */
    protected ConcurrentHashMap<Activity, Integer> mNewActivityTable = new ConcurrentHashMap();
    /**
     * Fallback context, read only while no root activity is set; each initializeWithActivity
     * resets it to null.
     */
    protected static Context sWorkingContext = null;
    protected static bfgManager sSharedInstance = null;
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    public static final int BFG_ACTIVITY_STATE_START = 0;
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_RESUME = 2;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
    public static final int BFG_ACTIVITY_STATE_STOP = 4;
    /**
     * The activity from the latest initializeWithActivity, returned by getParentViewController and
     * getBaseContext.
     */
    protected Activity mRootController;

    public static bfgManager sharedInstance() {
        return sSharedInstance;
    }

    /**
     * An Activity is a Context, so this is the root activity, or null before initialization.
     */
    public static Context getBaseContext() {
        return getParentViewController();
    }

    /**
     * Reads the resumed flag from the internal instance, giving false when there is none.
     */
    public static Boolean activitiesStateResumed() {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        return (self != null ? self.mActivityStateResumed : false);
    }

    /**
     * Synchronized so two first calls cannot build two instances; setup runs only when the
     * instance is created, and later calls just replace the root activity.
     */
    public static synchronized void initializeWithActivity(Activity controller, Bundle savedInstanceState) {
        // A root activity is about to be set, which makes the fallback context unnecessary.
        bfgManager.sWorkingContext = null;

        if(bfgManager.sSharedInstance == null) {
            bfgManager.sSharedInstance = new bfgManagerInternal();
            bfgManager.sSharedInstance.mRootController = controller;
            ((bfgManagerInternal)bfgManager.sSharedInstance).setup(savedInstanceState);
        } else {
            bfgManager.sSharedInstance.mRootController = controller;
        }
    }

    public static void activityStarted(String activityClassName) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._activityStarted(activityClassName);
        }
    }

    public static void activityFinished(String activityClassName) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._activityFinished(activityClassName);
        }
    }

    public static void activityFinished(Activity activity) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._activityFinished(activity);
        }
    }

    public static void activityCreated(Activity activity) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._activityCreated(activity);
        }
    }

    public static void closeAllActivities() {
        if(bfgManager.sSharedInstance != null) {
            // The keys are copied to an array first so the loop works on a fixed snapshot, and
            // each finish is caught so one failure does not stop the remaining activities.
            Activity[] activityStack = bfgManager.sSharedInstance.mNewActivityTable.keySet().toArray(new Activity[0]);
            int length = activityStack.length;

            for(int i = 0; i < length; ++i) {
                Activity activity = activityStack[i];

                try {
                    activity.finish();
                } catch (Exception e) {
                    bfgLog.e("bfgManager", "Error while attempting to close all activities.", e);
                }
            }

            // Cleared after the loop, so entries are dropped even for activities whose finish
            // threw.
            bfgManager.sSharedInstance.mNewActivityTable.clear();
        }
    }

    public static Activity getParentViewController() {
        bfgManager self = bfgManager.sSharedInstance;
        return (self != null ? self.mRootController : null);
    }

    public static boolean removeDuplicateActivity(Activity activity) {
        // Returns false when no instance exists.
        return bfgManager.sSharedInstance != null?((bfgManagerInternal)bfgManager.sSharedInstance).removeDuplicateActivityInternal(activity):false;
    }

    public static boolean isInitialized() {
        // False before initializeWithActivity and again after destroy.
        return bfgManager.sSharedInstance == null?false:((bfgManagerInternal)bfgManager.sSharedInstance).mInitialized;
    }

    public static void useBFGBranding(boolean useBranding) {
        if(bfgManager.sSharedInstance != null) {
            ((bfgManagerInternal)bfgManager.sSharedInstance).mDisplayBranding = useBranding;
        }
    }

    /**
     * True only when branding is enabled and the instance is still in a cold start.
     */
    public static boolean usingBFGBranding() {
        return bfgManager.sSharedInstance != null?((bfgManagerInternal)bfgManager.sSharedInstance).mDisplayBranding && ((bfgManagerInternal)bfgManager.sSharedInstance).mIsColdStarting:false;
    }

    public static String transformDeepLinkToRetailLink(Uri uri) {
        String query = uri.getEncodedQuery();
        String url = null;
        String scheme = uri.getScheme();
        if(scheme.equals("market")) {
            if(uri.getHost().contains("details")) {
                url = "http://play.google.com/store/apps/details?" + query;
            } else if(uri.getPath().contains("collection")) {
                List pathParts = uri.getPathSegments();
                String collectionParam = (String)pathParts.get(pathParts.size() - 1);
                url = "http://play.google.com/store/apps/collection/" + collectionParam;
            } else {
                url = "http://play.google.com/store/search?" + query;
            }
        } else if(scheme.equals("amzn")) {
            url = "http://www.amazon.com/gp/mas/dl/android?" + query;
        } else {
            url = uri.toString();
        }

        return url;
    }

    /**
     * An ActivityNotFoundException from the internal start passes to the caller; before
     * initialization the call does nothing.
     */
    public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        if(bfgManager.sSharedInstance != null) {
            ((bfgManagerInternal)bfgManager.sSharedInstance)._startActivityWithDataUri(uri);
        }
    }

    public static void pause(Activity activityPaused) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._pause(activityPaused);
        }
    }

    public static void stop(Activity activityStopped) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._stop(activityStopped);
        }
    }

    public static void resume(Activity activityResumed) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._resume(activityResumed);
        }
    }

    public static void start(Activity activityStarted) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._start(activityStarted);
        }
    }

    /**
     * Cleanup runs before the reference is cleared; afterwards isInitialized is false and the
     * wrappers become no-ops until the next initializeWithActivity.
     */
    public static void destroy() {
        if(bfgManager.sSharedInstance != null) {
            ((bfgManagerInternal)bfgManager.sSharedInstance).cleanup();
            bfgManager.sSharedInstance = null;
        }
    }

    /**
     * Runnables are dropped without notice when no instance exists.
     */
    public static void postDelayed(Runnable r, int delayMS) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._postDelayed(r, delayMS);
        }
    }

    public static void post(Runnable r) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._post(r);
        }
    }

    public static void postRunnable(Runnable r) {
        bfgManagerInternal self = (bfgManagerInternal)bfgManager.sSharedInstance;

        if(self != null) {
            self._postRunnable(r);
        }
    }

    /**
     * Prefers the root activity and falls back to the stored context only while none is set.
     */
    static Context getWorkingContext() {
        Context result = getBaseContext();

        if(result == null) {
            result = bfgManager.sWorkingContext;
        }

        return result;
    }

    /**
     * Ignored while a root activity exists, since getWorkingContext would not read it then.
     */
    static void setWorkingContext(Context context) {
        Context base = getBaseContext();
        if(base == null) {
            bfgManager.sWorkingContext = context;
        }
    }

    /**
     * Delegates in the order they were added; the contains check keeps each one in the list once.
     */
    private List<bfgManagerPauseResumeDelegate> _pauseResumeDelegates = new ArrayList();
    /**
     * Number of pauseApp calls not yet matched by resumeApp.
     */
    private int _pauseRequests = 0;

    public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if(delegate != null) {
            if(!bfgManager.sSharedInstance._pauseResumeDelegates.contains(delegate)) {
                bfgManager.sSharedInstance._pauseResumeDelegates.add(delegate);
            }
        } else {
            bfgLog.e("bfgManager", "PauseResumeDelegate is null.");
        }

    }

    public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if(delegate != null) {
            bfgManager.sSharedInstance._pauseResumeDelegates.remove(delegate);
        } else {
            bfgLog.e("bfgManager", "PauseResumeDelegate is null.");
        }
    }

    /**
     * True while at least one pause request is outstanding.
     */
    public static boolean isPaused() {
        return bfgManager.sSharedInstance._pauseRequests > 0;
    }

    public static void pauseApp() {
        // Delegates are only told on the first of nested pause requests
        if(bfgManager.sSharedInstance._pauseRequests == 0) {
            Iterator delegateIterator = bfgManager.sSharedInstance._pauseResumeDelegates.iterator();

            while(delegateIterator.hasNext()) {
                bfgManagerPauseResumeDelegate delegate = (bfgManagerPauseResumeDelegate)delegateIterator.next();
                delegate.bfgManagerShouldPauseGame();
            }
        }

        // The count rises after the delegates are told, so a second nested call sees 1 and skips
        // them.
        ++bfgManager.sSharedInstance._pauseRequests;
    }

    public static void resumeApp() {
        // Example: two pauseApp calls leave 2; the first resumeApp leaves 1 and tells no one, and
        // the second reaches 0 and resumes the delegates. An unmatched call at 0 goes to -1, is
        // clamped back to 0 and tells the delegates again.
        --bfgManager.sSharedInstance._pauseRequests;
        if(bfgManager.sSharedInstance._pauseRequests <= 0) {
            bfgManager.sSharedInstance._pauseRequests = 0;
            Iterator delegateIterator = bfgManager.sSharedInstance._pauseResumeDelegates.iterator();

            while(delegateIterator.hasNext()) {
                bfgManagerPauseResumeDelegate delegate = (bfgManagerPauseResumeDelegate)delegateIterator.next();
                delegate.bfgManagerShouldResumeGame();
            }
        }

    }

    /**
     * The abstract members are implemented by the concrete subclass that initializeWithActivity
     * creates.
     */
    public abstract Activity getTopMostViewController();

    public abstract void setParentViewController(Activity controller);

    public abstract long userID();

    public abstract boolean isWindowed();

    public abstract void setWindowed(boolean windowed);

    public abstract boolean isColdStarting();

    public abstract boolean startBranding();

    public abstract boolean navigateToURL(String url);

    public abstract void setSessionEndEvent(String sessionEndEvent);

    public abstract boolean checkForInternetConnection(boolean showAlert);

    public abstract void showTerms();

    public abstract void showPrivacy();

    public abstract void showSupport();

    public abstract void showView(Class<?> viewClass);

    public abstract void showView(Class<?> viewClass, @Nullable Bundle extras);

    public abstract void showWebBrowser(String url);

    public abstract void showMoreGames();

    public abstract void sendMoreGamesClosedMessage();

    public abstract long currentPlaytime();
}
