package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import java.util.Date;
import java.util.Hashtable;

/**
 * This class records the date of the first session and reports day 1 and day 3 retention events.
 */
public class bfgHistoryReporting
{
    //
    // Public Interface
    //
    
    public static final String HISTORY_KEY          = "hist";
    public static final String HISTORY_EPOCH_KEY    = "st";

    public static synchronized bfgHistoryReporting sharedInstance()
    {
        // The observers are registered only when the instance is created, so repeated calls do not
        // add duplicate observers.
        if ( sSharedInstance == null )
        {
            sSharedInstance = new bfgHistoryReporting();
            NSNotificationCenter.defaultCenter().addObserver(
                    sSharedInstance,
                    "notification_time_manager_did_update",
                    "NOTIFICATION_TIME_MANAGER_DID_UPDATE",
                    null);
            NSNotificationCenter.defaultCenter().addObserver(
                    sSharedInstance,
                    "notification_on_pause",
                    "bfg_app_pause",
                    null);
            NSNotificationCenter.defaultCenter().addObserver(
                    sSharedInstance,
                    "notification_on_resume",
                    "bfg_app_resume",
                    null);
        }
        return sSharedInstance;
    }

    public static void initialize()
    {
        sharedInstance();
    }

    public static synchronized void destroy()
    {
        if ( sSharedInstance != null )
        {
            // Static state such as sHistory, sStartDate and the update flag is not reset here.
            NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
            sSharedInstance = null;
        }
    }

    public long getStartDate()
    {
        // Called for its side effect of loading or creating the epoch into sStartDate.
        getHistory();
        return sStartDate;
    }

    public Hashtable<String,Long> getHistory()
    {
        // On the first call this creates and persists the epoch, so the first caller fixes the
        // start date for good.
        Hashtable<String,Long> historyTable = (Hashtable<String,Long>)bfgSettings.get(HISTORY_KEY);
        if ( historyTable == null ) // the history doesn't exist
        {
            historyTable = new Hashtable<String,Long>();                                   // create a hashtable
            // Uses the time manager's adjusted clock, so the epoch is in the same clock as the
            // visit times passed to didVisitOnDay.
            historyTable.put(HISTORY_EPOCH_KEY, bfgTimeManager.sharedInstance().adjustedDate().getTime());      // set the time epoch
            bfgSettings.set(HISTORY_KEY, historyTable);                                      // persist the history
        }
        // Refreshes the static start date on every call. Until this runs once, sStartDate stays at
        // Long.MIN_VALUE.
        sStartDate = historyTable.get(HISTORY_EPOCH_KEY);             // set the start date
        return historyTable;
    }

    public void didVisitOnDay( long visitTime )
    {
        // Both windows are inclusive at each end, so a visit exactly two days after the start
        // falls in the D1 window. Each event fires at most once because its key is stored in the
        // persisted history. Only one event can fire per call.
        if ( !sHistory.containsKey(RETENTION_D1)
                && ( sStartDate + FIRST_DAY  <= visitTime &&  visitTime <= sStartDate + SECOND_DAY ) )
        {
            // bfgHasOffers is not imported, so it has to resolve from this same package.
            bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(RETENTION_D1);
            sHistory.put(RETENTION_D1, RETENTION_SENT);
            // The whole history table, including the epoch, is written back so the sent marker
            // survives restarts.
            bfgSettings.set(bfgHistoryReporting.HISTORY_KEY, sHistory);
        }
        else if ( ! sHistory.containsKey(RETENTION_D3)
                && ( sStartDate + THIRD_DAY  <= visitTime && visitTime <= sStartDate + FOURTH_DAY ) )
        {
            bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(RETENTION_D3);
            sHistory.put(RETENTION_D3, RETENTION_SENT);
            bfgSettings.set(bfgHistoryReporting.HISTORY_KEY, sHistory);
        }
    }

    public int retentionDays( long sessionStart )
    {
        // Whole days since the first session, truncated toward zero. With a start of 0 and a
        // session start of 90,000,000 ms the result is 1, because a day is 86,400,000 ms. The
        // start is read from the history, so it is set even before the first time manager update.
        return (int)((sessionStart - getStartDate()) / DAY_IN_EPOCH_TIME);
    }

    //
    // BFGTimeManager Notification
    //
    
    public void notification_time_manager_did_update( NSNotification notification )
    {
        // Pause and resume only evaluate retention after this flag is set, so visits are never
        // judged against an unadjusted clock.
        sTimeManagerDidUpdate   = true;
        Date currentDate        = bfgTimeManager.sharedInstance().adjustedDate();
        sHistory                = getHistory();
        didVisitOnDay(currentDate.getTime());
    }

    //
    // Activity Notifications
    //
    
    public void notification_on_resume( NSNotification notification )
    {
        // Before the first time manager update, resumes are ignored.
        if ( sTimeManagerDidUpdate )
        {
            Date currentDate    = bfgTimeManager.sharedInstance().adjustedDate();
            sHistory            = getHistory();
            didVisitOnDay(currentDate.getTime());
        }
    }

    public void notification_on_pause( NSNotification notification )
    {
        if ( sTimeManagerDidUpdate )
        {
            Date currentDate = bfgTimeManager.sharedInstance().adjustedDate();
            sHistory = getHistory();
            didVisitOnDay(currentDate.getTime());
        }
    }

    //
    // Singleton
    //

    private bfgHistoryReporting()
    {
        // Private constructor because only accessible via the singleton
    }
    
    //
    // Data Members
    //

    private static bfgHistoryReporting    sSharedInstance = null;
    
    // bfgTimeManager's data has been successfully updated once.  When the
    // data is available, we start checking whether we should fire events.
    private static boolean  sTimeManagerDidUpdate   = false;
    private static Hashtable<String,Long> sHistory  = null;
    private static long     sStartDate              = Long.MIN_VALUE;
    
    private final long RETENTION_SENT   = 1;
    public static final String TAG      = "bfgHistoryReporting";
    
    /**
     * 86,400,000 ms. The int arithmetic does not overflow, since the product is well under 2^31.
     */
    private static final long DAY_IN_EPOCH_TIME = 1000 * 60 * 60 * 24;
    
    // Events
    private static final String RETENTION_D1 = "D1";
    private static final String RETENTION_D3 = "D3";

    private static final long FIRST_DAY     = 1 * DAY_IN_EPOCH_TIME;
    private static final long SECOND_DAY    = 2 * DAY_IN_EPOCH_TIME;
    private static final long THIRD_DAY     = 3 * DAY_IN_EPOCH_TIME;
    private static final long FOURTH_DAY    = 4 * DAY_IN_EPOCH_TIME;
}
