/*
 * Turns Android activity lifecycle callbacks into application-level pause and resume
 * notifications, play sessions and web dashboard display. The lifecycle hooks record each
 * activity's state in the inherited mNewActivityTable. When every tracked activity has stopped,
 * attemptToResignApplication dispatches "bfg_app_pause". A resume outside the lock screen
 * dispatches "bfg_app_resume". Observers registered in setup route these notifications to
 * notification_application_resigned and notification_application_resumed, which end or start
 * sessions in bfgSettings and fetch server startup settings. mPurchaseState holds back the
 * pause/resume pair while a store purchase is in front, and setup must run before everything else.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgHistoryReporting;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends bfgManager and reads the inherited mNewActivityTable, mRootController and
 * sSharedInstance; cleanup nulls sSharedInstance, so the instance cannot be used again after that.
 */
public class bfgManagerInternal extends bfgManager {
	
	private static final String TAG = "bfgManager";
	private static final boolean SHOW_ACTIVITY_TRACKING = false;

	// cached webview in order to decrease further loading times
	private static WebView sGdnLoader = null;
	
	/**
	 * Created in setup with new Handler(), which binds it to the Looper of the thread that ran
	 * setup; _post and _postDelayed run their work on that thread, so they need setup to have run
	 * and cleanup not to have run.
	 */
	private Handler mEventHandler;
	
	/**
	 * Set true by notification_application_resumed and false by notification_application_resigned;
	 * _resume only attempts an application resume while it is false, and _stop only resigns while
	 * it is true.
	 */
	boolean mActivityStateResumed;
	/**
	 * True from setup until the first sendContinueMessage, which uses it to choose the CONTINUE
	 * notification over APPLICATION_RESUMED and then clears it.
	 */
	boolean mIsColdStarting;
	/**
	 * Counts sessionStart calls; while it is zero, a session with no push, deep-link or
	 * local-notification origin is labelled "launch".
	 */
	private int mSessionCount;
	private CharSequence mDisplayLanguage;
	public String sessionStartType, sessionEndEvent, playSessionId;
	protected boolean mDisplayBranding;
	boolean mInitialized;
	/**
	 * Set on every resign and never cleared in this class; showGdnDashboard applies the dashboard
	 * timeout only when it is true, so a cold launch ignores the timeout.
	 */
	boolean _isAppAlreadyPaused;
	/**
	 * Set by sendContinueMessage and cleared by preLoadGDN, so the dashboard is preloaded once per
	 * request; notification_bfgudid_updated also checks it to preload when the identifier arrives
	 * later.
	 */
	private boolean mShouldPreloadWebGDN;
	/**
	 * Static so isFromBFPush can be read without an instance; sessionStart overwrites it from the
	 * resumed activity's intent extras.
	 */
	private static boolean sFromBFPush = false;
	/**
	 * Guards against sending more than one session-start event per session; sessionEnd resets it
	 * for the next session.
	 */
	private boolean mSessionStartEventAlreadySent;
	private boolean mWindowed;
	private String mPushId;
	
	/**
	 * Keyed by the activity's toString value, so registerDownloadReceiver refuses a second
	 * receiver for the same activity and unregisterDownloadReceiver can find it again.
	 */
	private HashMap<String, DownloadReceiver> mDownloadReceiverByActivity = new HashMap<String, DownloadReceiver>();    // Map of registered download receivers
	private bfgDownloadDb mDownloadDb;                                              // A handle to the Download Database
	/**
	 * Works as a reference count: openDownloadDatabase opens the database only on the 0 to 1 step,
	 * and closeDownloadDatabase closes it only on the 1 to 0 step.
	 */
	private int mDownloadDbOpenCount = 0;                                           // When >0, Download Database is open
	
	/**
	 * Same keying as the download receivers; an entry exists only while a lock-screen resume is
	 * waiting for the user to unlock.
	 */
	private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity = new HashMap<String, bfgUserPresentReceiver>();

	public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE = "download";
	public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE = "cancel";
	public static final String BFGMANAGER_MOREGAMES_MESSAGE = "download_bfg_app_strategy_guide_message";

	/**
	 * In seconds, because showGdnDashboard compares it against a difference of epoch seconds; the
	 * "dashboard_timeout" setting overrides it.
	 */
	private static final int BFGPROMODASHBOARD_TIMEOUT_SECS = 60*60; // 1 hour
	/**
	 * The three purchase states cycle NONE to IN_PROGRESS to COMPLETED and back to NONE, driven by
	 * the purchase notifications and by attemptToResignApplication and attemptToResumeApplication.
	 */
	public static final int BFG_IAP_STATE_NONE = 0;
	public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
	public static final int BFG_IAP_STATE_COMPLETED = 2;

	/**
	 * Starts at BFG_IAP_STATE_NONE in setup; see attemptToResignApplication for how each value
	 * changes the pause and resume dispatch.
	 */
	private int mPurchaseState;
	
	/**
	 * Values returned by currentUIType; windowed versus full depends only on mWindowed once a
	 * dashboard activity is resumed.
	 */
	public static final int BFGDASH_UI_TYPE_NONE = 0;
	public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
	public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
	
	/**
	 * Short codes that currentUITypeAsString returns; navigateToURL passes them to
	 * replace_UILINK_Keywords.
	 */
	public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
	public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
	public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
	public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";

	public static final String DEBUG = "debug";
	
	/**
	 * Adds the activity to the table in the CREATE state, even if it was not tracked before.
	 */
	void _activityCreated(Activity activity) {
		bfgUtils.postBfgNotificationLog("_activityCreated: " + activity.toString());
		
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE, true);
	}

	
	/**
	 * Moves the activity to START, adding it to the table if it is missing.
	 */
	public void _start(Activity activity) {
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_START, true);
	}

	
	/**
	 * Starts an ACTION_VIEW activity from the parent activity; if no installed app handles the
	 * URI, the ActivityNotFoundException reaches the caller.
	 */
	public void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {        
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getParentViewController().startActivity(intent);
	}


	void _activityStarted(String activityClassName) {
	}

	/**
	 * Runs on every activity resume. It first reopens the download plumbing, then records RESUME,
	 * and only then decides whether the whole application is resuming.
	 */
	void _resume(Activity activity) {
		MidaLor.onStart(activity);

		// Registering here and unregistering in _pause keeps one receiver per visible activity,
		// and keeps the database reference count balanced with closeDownloadDatabase.
		registerDownloadReceiver(activity);
		openDownloadDatabase(getParentViewController());
		// Catches up on downloads whose notify broadcast arrived while no receiver was registered.
		checkDownloads();
		
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME, true);

		// Only the first activity to resume after a resign gets here, because
		// notification_application_resumed sets the flag true and later activity switches keep it.
		if (mActivityStateResumed == false) {
			Activity parentActivity = getParentViewController();
			KeyguardManager keyguardManager = (KeyguardManager)getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
			// While the lock screen is showing, the application resume is held back: a
			// user-present receiver is registered and the method returns before the placements
			// resume.
			if (keyguardManager.inKeyguardRestrictedInputMode() == true) {
				if (isUserPresentReceiverRegistered(parentActivity) != true) {
					registerUserPresentReceiver(parentActivity);
				}
				return;
			} else {
				// Drops a receiver left from an earlier resume behind the lock screen before
				// resuming directly.
				if (isUserPresentReceiverRegistered(parentActivity) == true) {
					unregisterUserPresentReceiver(parentActivity);
				}
				
				attemptToResumeApplication(activity);
			}
		}
		
		// Placements are resumed only when the resuming activity is the parent activity itself.
		if (isParentViewController(activity)) {
			bfgPlacementsInternal.onResume(activity);
		}
	}

	/**
	 * Undoes _resume in reverse order: download receiver and database first, then any pending
	 * user-present receiver of the parent activity.
	 */
	void _pause(Activity activity) {
		unregisterDownloadReceiver(activity);
		closeDownloadDatabase();
		
		Activity parentActivity = getParentViewController();
		if (isUserPresentReceiverRegistered(parentActivity) == true) {
			unregisterUserPresentReceiver(parentActivity);
		}
		
		// Passing false only updates an activity that is already in the table; an unknown activity
		// is not added on pause.
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE, false);
		
		bfgPlacementsInternal.onPause(activity);

		MidaLor.onStop(activity);
	}

	@SuppressLint("NewApi")
	void _stop(Activity activity) {
		// Like _pause, this records the new state only for an activity that is already tracked.
		updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP, false);
		
    	if (allActivitiesStopped()) {
    		// isChangingConfigurations is true when the activity stops only to be recreated, for
    		// example after a rotation, so such a stop does not end the application session.
    		if (mActivityStateResumed && !activity.isChangingConfigurations()) {
				attemptToResignApplication();
    		}
    	}
	}

	void _activityFinished(String activityClassName) {
	}

	/**
	 * Removing the activity keeps finished activities out of allActivitiesStopped and
	 * getTopMostViewController.
	 */
	void _activityFinished(Activity activity) {
		bfgUtils.postBfgNotificationLog("_activityFinished: " + activity.toString());
		
		mNewActivityTable.remove(activity);
	}
	
	/**
	 * Reflects the "opened_from_push" extra of the last intent read by sessionStart.
	 */
	public static boolean isFromBFPush() {
		return sFromBFPush;
	}
	
	public static void setFromBFPush(boolean fromBFPushFlag) {
		sFromBFPush = fromBFPushFlag;
	}
	
	@Override
	public void setSessionEndEvent(String strValue) {
		sessionEndEvent = strValue;
	}

	/**
	 * Builds all of the SDK's state. The order matters: the notification center before its
	 * observers, bfgSettings before the settings file, and purchase setup before the store-key
	 * check at the end.
	 */
	protected void setup(Bundle savedInstanceState) {
		Fabric.with(getBaseContext(), new Crashlytics());		

		bfgLog.d(TAG, "BFG SDK - Initialization starting.");
		// The notification center must exist before any addObserver call below, and before the
		// subsystems that may post during their own initialization.
		NSNotificationCenter.initialize();
		mEventHandler = new Handler();
		mActivityStateResumed = false;
		// Clearing the table makes a repeated setup start tracking with no stale activities.
		mNewActivityTable.clear();
		mIsColdStarting = true;
		mSessionCount = 0;
		
        // Observers name methods of this class by string, so renaming any notification_* method
        // breaks its route without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
        // Each outcome that ends a purchase, including the start of verification, is routed to the
        // same notification_purchase_ended handler.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

        bfgUtils.initialize();
        // bfgSettings must be initialized before getSettingsFilename reads and writes
        // "app_version" in it.
        bfgSettings.initialize();

		// Start the event queuing service
		Intent sendQueueIntent=new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
		bfgManager.getBaseContext().startService(sendQueueIntent);

        // The file name is chosen by comparing app versions, giving a first-launch file, an
        // upgrade file, or the first-launch name again when the version is unchanged.
        bfgSettings.loadSettingsFromFile(getSettingsFilename());
        
        bfgRave.sharedInstance();
        bfgTimeManager.initialize();
        // Falls back to "google" when the loaded settings have no "app_store"; the chosen name
        // selects the purchase implementation set up on the next line.
        String appStoreName = bfgSettings.getString("app_store", "google");
		boolean purchaseDebugMode = bfgSettings.getBoolean("purchaseDebugMode", false);
		//we initialize the single default bfgPurchase object for the current build
		bfgPurchaseInternal.initialize(appStoreName);

        // Set before the remaining subsystems initialize, so code they run can already see the
        // manager as initialized.
        mInitialized = true;
        
        bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());
        bfgRating.initialize();
        bfgReporting.initialize();
        bfgNotificationUI.initialize();
        bfgKontagent.initialize();
        bfgHasOffers.initialize();
        bfgKochava.initialize();
        bfgHistoryReporting.initialize();
        bfgPushManager.initialize();
        bfgGameTokenManager.initialize();
        
        // Placements
        bfgPlacementsInternal.initialize();
        
        bfgCrashlytics.initialize();

        mPurchaseState = BFG_IAP_STATE_NONE;

        // The store key is fetched only for the Google purchase implementation and only on a cold
        // start, which setup always is.
        if((bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) && isColdStarting()) {
            if (checkForInternetConnection(false)) {
                bfgUtils.getAndroidStoreKey();
            } else {
                // With no connection, the fetch waits for a reachability change;
                // notification_network_changed fetches the key and removes this observer once it
                // succeeds.
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
            }
        }

        bfgLog.d(TAG, "BFG SDK - Initialization complete.");
	}

    /**
     * Returns seconds, 3600 unless settings override it.
     */
    private int getDashTimeout() {
        return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS);
    }

	/**
	 * Marks a purchase as running, so an activity stop caused by the store screen does not
	 * dispatch an application pause.
	 */
	public void notification_purchase_started(NSNotification notification) {
		mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
	}
	
	/**
	 * Only a purchase that was actually started moves to COMPLETED; an end notification while the
	 * state is NONE leaves it NONE.
	 */
	public void notification_purchase_ended(NSNotification notification) {
		if (mPurchaseState != BFG_IAP_STATE_NONE) {
			mPurchaseState = BFG_IAP_STATE_COMPLETED;
		}
	}

	/**
	 * Runs when the device identifier is updated. Work that needs the identifier is done here:
	 * dashboard preload, the session-start event and the install event.
	 */
	public void notification_bfgudid_updated(NSNotification notification) {
        // Preloads only if sendContinueMessage asked for it earlier and preLoadGDN has not yet
        // cleared the flag.
        if(mShouldPreloadWebGDN)
		{
			preLoadGDN();
		}

		// At most one session-start event per session; sessionEnd clears the flag.
		if(!mSessionStartEventAlreadySent) {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

		bfgReportingInternal.beginLogSession();

		// Log install event
		boolean firstLaunch = bfgSettings.getBoolean("first_launch", false);
		if (!firstLaunch)
		{
			bfgSettings.set("first_launch", true);
			bfgReporting.sharedInstance().logInstallEvent();
		}

		// Ties crash reports to the current account identifier when the crash reporter is running.
		if (Crashlytics.getInstance() != null) {
            Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());
        }
		bfgCrashlytics.sharedInstance().setString("BFGUDID", bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000"));
	}

    /**
     * Dispatches the application pause unless a purchase is in progress. Trace: purchase starts
     * (IN_PROGRESS), the store screen hides the app and nothing is dispatched; purchase succeeds
     * (COMPLETED); then a later resign resets to NONE and dispatches the pause.
     */
    public void attemptToResignApplication () {
    	if (mPurchaseState != BFG_IAP_STATE_IN_PROGRESS) {
    		if (mPurchaseState == BFG_IAP_STATE_COMPLETED ||
    			mPurchaseState == BFG_IAP_STATE_NONE) {
    			// Resetting to NONE here means the next resume dispatches normally.
    			mPurchaseState = BFG_IAP_STATE_NONE;
    	    	NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", null);
    			NSNotificationCenter.dispatchNotification(notification);
    			bfgLog.d(TAG, "BFG SDK - Application paused.");
    		}
    	}
    }
    
    public void attemptToResumeApplication() {
    	attemptToResumeApplication(null);
    }
    
    /**
     * Dispatches the application resume only in state NONE. In COMPLETED the state is reset to
     * NONE without a resume, because no pause was dispatched while the purchase ran; IN_PROGRESS
     * does nothing.
     */
    public void attemptToResumeApplication(Activity activityResumed) {
    	if ((mPurchaseState != BFG_IAP_STATE_IN_PROGRESS) && (mPurchaseState != BFG_IAP_STATE_COMPLETED)) {
    		// The activity rides along as the notification object and is read back in
    		// notification_application_resumed; the no-argument overload passes null.
    		NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", activityResumed);
    		NSNotificationCenter.dispatchNotification(notification);
    	} else {
    		if (mPurchaseState == BFG_IAP_STATE_COMPLETED) {
        		mPurchaseState = BFG_IAP_STATE_NONE;
    		}
    	}
    }
    
    @SuppressLint("NewApi")
	public void notification_application_resigned(NSNotification notification)
    {
        mActivityStateResumed = false;

    	// The preloaded WebView is destroyed on every pause, so the next continue message has to
    	// preload the dashboard again.
    	if (sGdnLoader != null) {
    		sGdnLoader.stopLoading();
    		sGdnLoader.removeAllViews();
    		sGdnLoader.destroy();
    		sGdnLoader = null;
    	}

        // sessionEnd stores "session_endtime", which the next resume uses to decide whether the
        // play session continues.
        sessionEnd();

        _isAppAlreadyPaused = true;

        // HttpResponseCache exists from API 14 on; flushing writes cached responses to disk before
        // the process may be killed in the background.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if(cache != null)
            {
                cache.flush();
            }
        }

    }

    /**
     * Handler for "bfg_app_resume". It refreshes the display language, decides whether the play
     * session continues, starts a new session record, and may show the dashboard.
     */
    public void notification_application_resumed(NSNotification notification)
    {
		// The language is captured once so later resumes can detect a change of the user's
		// preferred language.
		if (mDisplayLanguage == null)
		{
			mDisplayLanguage = bfgUtils.userPreferredLanguage();
		}
		
		Activity activityResumed;
		
		// The object is the activity given to attemptToResumeApplication, or null when no activity
		// was given.
		Object notification_argument = notification.getObject();		
		if (notification_argument == null) {
			activityResumed = null;
		} else {
			activityResumed = (Activity)notification_argument;
		}
		
        mActivityStateResumed = true;

		if (!isColdStarting() && !sessionStartType.isEmpty()) {

            sessionStartType = "resume";
		}

		// Seconds since the last session ended, on the time manager's adjusted clock. Example:
		// stored end 1,000,000 ms, adjusted now 1,020,000 ms, giving 20 s. Without a stored end
		// time it stays 0.
		long lastPlaySessionTime = 0;
		if (bfgSettings.get("session_endtime") != null) {
            Long endSessionTime = (Long) bfgSettings.get("session_endtime");

            Date sessionStartTime = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime());

			lastPlaySessionTime = (sessionStartTime.getTime() - endSessionTime) / 1000;
        }

		//If this is a brand new session approach (cold start) or it's been over 30 seconds
		if (!mIsColdStarting && lastPlaySessionTime < 30 && playSessionId != null)
		{
			if (!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
			{
				mDisplayLanguage = bfgUtils.userPreferredLanguage();
				requestStartupSettings();
			}
		} else {
            startNewPlaySession();
        }

		bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();
		
		// sessionStart runs on every resume, so "session_id" changes on each resume even when
		// playSessionId is kept.
		sessionStart(activityResumed);

		bfgLog.d(TAG, String.format("BFG SDK - Application resumed: %s start", mIsColdStarting ? "cold" : "warm"));

		// showGdnDashboard either shows the dashboard or posts the continue message; it returns
		// early for any activity other than the parent.
		showGdnDashboard(activityResumed);
		// Records the library version as eight zero-padded hex digits; for example 0x1234 would
		// become "00001234".
		bfgCrashlytics.sharedInstance().setString("bfgSdkVersion", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
    }
    
    /**
     * A new play session always triggers a startup settings request, so each cold start or long
     * break fetches fresh server settings.
     */
    private void startNewPlaySession() {
        playSessionId = UUID.randomUUID().toString();
        requestStartupSettings();
    }

	@Override
	public void showView(Class<?> theClass) {
		showView(theClass, null);
	}

	/**
	 * Starts theClass from the current top activity. Nothing happens for a null or non-Activity
	 * class, or when no activity is tracked; extras are optional.
	 */
	@Override
	public void showView(Class<?> theClass, @Nullable Bundle extras) {
		if (theClass != null && Activity.class.isAssignableFrom(theClass)) {
			Activity topActivity = getTopMostViewController();
			if (topActivity != null) {
				Intent intent = new Intent(topActivity, theClass);
				if (extras != null)
					intent.putExtras(extras);

				topActivity.startActivity(intent);

                activityStarted(theClass.toString());
			}
		}
	}

    /**
     * Shows the dashboard only when every check passes. Each check that declines it, except the
     * parent and modal checks, posts the continue message instead, so the game still gets told to
     * proceed.
     */
    private void showGdnDashboard(Activity resumingActivity) {
    	    	
    	// Not the parent activity, or a dashboard already resumed: return without any message,
    	// because another path will send it.
    	if (!isParentViewController(resumingActivity) || (currentUIType() == BFGDASH_UI_TYPE_DASHWIN) || (currentUIType() == BFGDASH_UI_TYPE_DASHFULL) ) return;

        if (bfgUtils.isShowDashboard() != true) {
            sendContinueMessage();
            return;
        }

        // The "dashboard_active" setting, updated by requestStartupSettings, switches the
        // dashboard off when it is BFGDASH_UI_TYPE_NONE.
        if (bfgSettings.getInteger("dashboard_active", BFGDASH_UI_TYPE_NONE) == BFGDASH_UI_TYPE_NONE) {
            sendContinueMessage();
            return;
        }

    	// While the account modal is showing, nothing is shown and no continue message is posted.
    	if (bfgRaveInternal.sharedInstance().showingRaveModal()) return;
    	
        // Counts qualifying resumes down before the dashboard may appear. Example: a stored 2
        // becomes 1, then 0, and the third qualifying resume goes on to the checks below.
        if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
            int showafter = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
            showafter -= 1;
            bfgSettings.set("dashboard_show_after_this_many_runs", showafter);


            sendContinueMessage();
            return;
        }

        // Both values are in epoch seconds. Example: last shown at 10,000, now 12,000, giving
        // 2,000, which is under the 3,600 default, so a resume from background skips the
        // dashboard.
        long dateLastShownDtm = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
        long dateRightNow = (new Date().getTime()) / 1000;

        if ( _isAppAlreadyPaused && (dateRightNow - dateLastShownDtm) < getDashTimeout()) {
            // Application is being brought back from background, there's supposed to be
            // a timeout, and we're within it, so don't show the promodashboard
            sendContinueMessage();
            return;
        }
            
		// A reachability result of 0 means no connection; the miss is recorded and the game
		// continues.
		if (bfgReachability.reachabilityForInternetConnection() == 0) {
			//if there is no internet connection, don't attempt to show GDN
			bfgReporting.sharedInstance().recordGDNNoInternet();
			sendContinueMessage();
			return;
		}

        // Placements are suppressed while the dashboard view is up, and the shown time is stored
        // for the timeout check above.
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        showView(bfgWebGDNViewController.class);
        bfgSettings.set("dashboard_last_shown_dtm", dateRightNow);
    }
    
    /**
     * Opens the game-finder app through its custom URL scheme for the configured store. If that
     * scheme does not resolve, it shows a dialog that offers the store page instead.
     */
    protected void selectMoreGamesDisplay()
    {
    	Activity topActivity = getTopMostViewController();

        if (topActivity == null) {
            return;
        }

        String urlString = null;
        String appStore = bfgSettings.getString("app_store", "google");
        // Only "google" and "amazon" get a scheme; any other store skips straight to the dialog.
        if (appStore.equalsIgnoreCase("google")) {
            urlString = "com.telvator.gamesappandroidgooglefree://";
        } else if (appStore.equalsIgnoreCase("amazon")) {
            urlString = "com.telvator.gamesappandroidamazonfree://";
        }

        if(urlString != null) {
            Intent launchIntent = new Intent();
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse(urlString));
            // resolveActivity guards startActivity, so no ActivityNotFoundException can occur when
            // the app is not installed.
            if (launchIntent.resolveActivity(topActivity.getPackageManager()) != null) {
                topActivity.startActivity(launchIntent);
                setSessionEndEvent("gamefinder");
                return;
            }
        }

        // The dialog must be built on the UI thread; the top activity is looked up again there
        // because it may have changed before the runnable runs.
        topActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();

                if (topActivity == null) {
                    return;
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(topActivity);
                builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));
                builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Looked up a third time because the click can come much later
                                // than the dialog was built.
                                Activity topActivity = bfgManager.sharedInstance().getTopMostViewController();

                                if (topActivity == null) {
                                    return;
                                }

                                String urlString = null;
                                // Send the user to the store page of the game finder app
                                String appStore = bfgSettings.getString("app_store", "google");
                                Intent launchIntent = new Intent();
                                launchIntent.setAction(Intent.ACTION_VIEW);
                                if (appStore.equalsIgnoreCase("amazon")) {
                                    urlString = "amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree";
                                    launchIntent.setData(Uri.parse(urlString));
                                } else {
                                    urlString= "market://details?id=com.telvator.gamesappAndroidGoogleFree";
                                    launchIntent.setData(Uri.parse(urlString));
                                }
                                if (launchIntent.resolveActivity(topActivity.getPackageManager()) != null) {
                                    topActivity.startActivity(launchIntent);
                                }
                            }
                        });
                builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                // The end event is set as soon as the dialog is shown, whatever the user then
                // picks.
                setSessionEndEvent("gamefinder");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }
    
    @Override
	public void showMoreGames() {
		selectMoreGamesDisplay();
	}


	/**
	 * Posts the closed notification synchronously and logs the "moregames_closed" placement.
	 */
	@Override
	public void sendMoreGamesClosedMessage() {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null), 0);
        bfgPlacements.sharedInstance().logPlacement("moregames_closed");
	}

    /**
     * Tells the game it may proceed after the dashboard step. The first call after setup posts
     * CONTINUE and clears the cold-start flag; later calls post APPLICATION_RESUMED. It then
     * schedules a dashboard preload unless the dashboard is the parent activity itself.
     */
    public void sendContinueMessage() {
        NSNotification notification;
        if(mIsColdStarting)
        {
            notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            mIsColdStarting = false;
        }
        else
        {
            notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

		if (bfgManager.getParentViewController() != null) {
            // Compares the parent's short component name against the dashboard controller's simple
            // class name, so preloading is off when the dashboard is the parent activity.
            mShouldPreloadWebGDN = bfgManager.getParentViewController().getComponentName().toShortString().contains(bfgWebGDNViewController.class.getSimpleName()) ? false : true;
		}

        // Preloads now only if bfgUDID no longer returns the constant default; otherwise
        // notification_bfgudid_updated preloads later, because the flag stays set.
        if (!bfgUtils.bfgUDID().equals("0000000000000000000000000000000000000000") && mShouldPreloadWebGDN) {
            preLoadGDN();
        }
    }

    /**
     * Synchronized because it can be reached from both sendContinueMessage and
     * notification_bfgudid_updated. It loads the dashboard page into a hidden WebView so its
     * resources are cached before the dashboard opens.
     */
    private synchronized void preLoadGDN() {
        // Cleared first so a second caller does not preload again, even when the checks below skip
        // loading.
        mShouldPreloadWebGDN = false;

        int dashboardShowAfter = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);

        // Preloads only when the dashboard is enabled and its run countdown has reached zero, the
        // same conditions under which showGdnDashboard may show it.
        if(bfgSettings.getInteger("dashboard_active", BFGDASH_UI_TYPE_NONE) != BFGDASH_UI_TYPE_NONE && dashboardShowAfter <= 0) {
            try{
                File httpCacheDir = new File(getBaseContext().getCacheDir(), "http");
                // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP cache under the app's cache
                // directory.
                long httpCacheSize = 10 * 1024 * 1024;
                // If installing the cache fails, the IOException is swallowed and the page still
                // loads without it.
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e) {

            }

            String gdn = bfgSettings.getString("dashboard_url", "https://gdn.vendor.example/");

            String page = bfgWebGDNViewController.buildFullUrl(gdn);

            // Uses the base context, not an activity, because the view is static and must not hold
            // an activity.
            sGdnLoader = new WebView(bfgManager.getBaseContext());
            sGdnLoader.getSettings().setJavaScriptEnabled(true);
            // The WebView's own cache is bypassed; caching of the dashboard content is left to
            // bfgCacheWebViewClient, which is given the full page URL.
            sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sGdnLoader.setVisibility(View.INVISIBLE);

            bfgCacheWebViewClient cacheClient = new bfgCacheWebViewClient();
            cacheClient.setGDNDynamicUrl(page);
            sGdnLoader.setWebViewClient(cacheClient);

            sGdnLoader.loadUrl(page);

        }
    }


	public void sendMainMenuMessage() {
		NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);	
	}


	@Override
	public long userID() {
		// Stored under "UID", with 0 returned when none is set.
		return bfgSettings.getLong("UID", 0);
	}


	public void setUserID(long userID) {
		bfgSettings.set("UID", userID);
	}


	@Override
	public boolean isColdStarting() {
		return mIsColdStarting;
	}


	@Override
	public boolean isWindowed() {
		return mWindowed;
	}


	@Override
	public void setWindowed(boolean bWindowed) {
		mWindowed = bWindowed;
	}

	/**
	 * Reads the "branding" JSON resource and, when it has an "images" list and no account modal is
	 * showing, opens the branding screen with that list. It returns true in every case.
	 */
	@Override
	public boolean startBranding() {
		Hashtable<String, Object> rules = bfgUtils.getJSONObjectFromRes("branding");
		
		if (rules != null && !bfgRaveInternal.sharedInstance().showingRaveModal()) {
			// The image list is passed as a Serializable extra, so it must stay a Vector of
			// Strings.
			Vector<String> brandinglist = (Vector<String>)NSObjectPathWalker.initWithDictionary(rules).objectFromPath("images");
			if (brandinglist != null) {
				Bundle extras = new Bundle();
				extras.putSerializable("brandingList", brandinglist);
				showView(bfgBrandingViewController.class, extras);
			}
		}
		
		return true;
	}

    /**
     * Walks the tracked activities and reports a dashboard type only when a dashboard controller
     * is in RESUME; the first match decides between windowed and full by mWindowed.
     */
    public int currentUIType() {
        for (final Activity activity: mNewActivityTable.keySet())
        {
            if ((mNewActivityTable.get(activity).intValue() == BFG_ACTIVITY_STATE_RESUME) && (activity instanceof bfgWebGDNViewController))
            {
                return (mWindowed ? BFGDASH_UI_TYPE_DASHWIN : BFGDASH_UI_TYPE_DASHFULL);
            }
        }

        return (BFGDASH_UI_TYPE_NONE);
    }

    /**
     * Maps NONE to "no", DASHFULL to "fs" and DASHWIN to "pm".
     */
    public String currentUITypeAsString() {
        String uiTypeString;

        switch(currentUIType())
        {
            case BFGDASH_UI_TYPE_NONE:
                uiTypeString = BFGDASH_UI_TYPE_NONE_STRING;
                break;
            case BFGDASH_UI_TYPE_DASHFULL:
                uiTypeString = BFGDASH_UI_TYPE_DASHFULL_STRING;
                break;
            case BFGDASH_UI_TYPE_DASHWIN:
                uiTypeString = BFGDASH_UI_TYPE_DASHWIN_STRING;
                break;
            default:
                uiTypeString = BFGDASH_UI_TYPE_ADS_STRING;
                break;
        }

        return (uiTypeString);
    }


	@Override
	public boolean checkForInternetConnection(boolean showStore) {
		if (bfgReachability.reachabilityForInternetConnection() == 0){
			LogNoInternetConnection(showStore);
			return false;
		}
		
		return true;
	}

    /**
     * Builds the same title and message as showAlert but only writes them to the debug log; no
     * dialog is shown.
     */
    private void LogNoInternetConnection(boolean showStore) {
		String strTitle = bfgUtils.getStringFromRes("no_connection_title");
		String strMessage;

        if (showStore)
        {
			if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon")
			{
				strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
			}
			else {
				strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
			}
        }
		else {
			strMessage = bfgUtils.getStringFromRes("no_connection");
		}

        bfgLog.d(TAG, strTitle + ": " + strMessage);
    }

	/**
	 * Shows a non-cancelable dialog with a single OK button, owned by the top activity; nothing is
	 * shown when no activity is tracked.
	 */
	private void showAlert(boolean showStore)
	{
		String strTitle = bfgUtils.getStringFromRes("no_connection_title");
		String strAccept = bfgUtils.getStringFromRes("ok");
		String strMessage;
        Activity topActivity = getTopMostViewController();


        if (topActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);

            if (showStore) {
                if (bfgPurchase.sharedInstance().getAppstoreName() == "Amazon") {
                    strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
                } else {
                    strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
                }
            } else {
                strMessage = bfgUtils.getStringFromRes("no_connection");
            }

            builder.setCancelable(false);
            builder.setTitle(strTitle);
            builder.setMessage(strMessage);
            builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertView = builder.create();
            alertView.setOwnerActivity(topActivity);
            alertView.show();
        }
		
	}


	@Override
	public void showSupport() {		
        // Casts to bfgPurchaseInternal for the support URL, so the shared purchase object must be
        // of that type.
        String supportURL = ((bfgPurchaseInternal)bfgPurchase.sharedInstance()).getSupportURL();
 		showWebBrowser(supportURL);
	}


	@Override
	public void showPrivacy() {
        // VAR_COUNTRY_CODE is replaced in showWebBrowser with the localized country domain suffix.
        String privacyURL = "http://www.vendor.VAR_COUNTRY_CODE.example/company/privacy.html";
 		showWebBrowser(privacyURL);
	}


	@Override
	public void showTerms() {
        String termsURL = "http://www.vendor.VAR_COUNTRY_CODE.example/company/terms.html";
 		showWebBrowser(termsURL);
	}
	
	
	@Override
	public void showWebBrowser(String startPage) {
		if(checkForInternetConnection(false))
		{
			String strSuffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
			String url = bfgUtils.replaceString(startPage, "VAR_COUNTRY_CODE", strSuffix);
			url = bfgUtils.replace_UILINK_Keywords(url, "web");
			url = bfgUtils.replaceURLKeywords(null, null, url, null);
			Bundle extras = new Bundle();
			extras.putString("startURL", url);
			showView(bfgWebBrowser.class, extras);
		}
	}

	public void removeWebBrowser() {
		// Lets listeners know the in-app browser was closed; the notification is posted
		// synchronously.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null), 0);
	}
	
	@Override
	public boolean navigateToURL(String urlString) {
        return navigateToURL(urlString, false);
    }

    /**
     * Returns false and sets sessionEndEvent to "FAS" when offline, for a null URL, or when the
     * URL cannot be opened. A referral URL has an identifier appended and is resolved
     * asynchronously, then re-entered with skipLocalUrl true so it is not treated as a referral
     * again.
     */
    public boolean navigateToURL(String urlString, boolean skipLocalUrl) {
    	if (this.checkForInternetConnection(true) == true) {

            if (urlString == null) {
                sessionEndEvent = "FAS";
                return false;
            }
    		
    		// Keywords are substituted before parsing, using the current dashboard UI code, so the
    		// scheme and host checks see the final URL.
    		String newUrl = bfgUtils.replaceURLKeywords(null, null, bfgUtils.replace_UILINK_Keywords(urlString, currentUITypeAsString()), null);
    		Uri uri = Uri.parse(newUrl);
            String url_scheme = uri.getScheme();
            String url_host = uri.getHost();
            String nav_tag = uri.getQueryParameter("bfg_nav_tag");

    		try {
                if(skipLocalUrl == false && bfgUrlUtils.isReferralUrl(url_host, nav_tag) == true) {
                    String app_id;

                    // The advertising id is preferred; the unique device id is the fallback, and
                    // the URL goes out unchanged when neither exists.
                    if (bfgUtils.googleAid() != null) {
						app_id = "google_aid";
						newUrl = uri.buildUpon().appendQueryParameter(app_id, bfgUtils.googleAid()).toString();
					} else if (bfgUtils.getUniqueIdentifier() != null) {
						app_id = "android_id";
						newUrl = uri.buildUpon().appendQueryParameter(app_id, bfgUtils.getUniqueIdentifier()).toString();
					} else {
						bfgLog.e(TAG, "Unable to add identifying query parameter to referral url.");
					}

					// Returns true at once, before the redirect has resolved; the navigation
					// itself happens later in onPostExecute.
					getRedirect(newUrl);
                    return true;
                }

    			startActivityWithDataUri(uri);
    		} catch (ActivityNotFoundException e) {
                // A store deep link with no store app installed is retried as a retail web link
                // through transformDeepLinkToRetailLink.
                if (url_scheme != null && (url_scheme.equals("market") ||
                        url_scheme.equals("amzn"))) {
                    Uri retailUri = Uri.parse(transformDeepLinkToRetailLink(uri));
                    startActivityWithDataUri(retailUri);
                } else {
                    sessionEndEvent = "FAS";
                    return false;
                }
			} catch (Exception e) {
                bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + newUrl);
                sessionEndEvent = "FAS";
                return false;
            }
    	} else {
            sessionEndEvent = "FAS";
            return false;

        }
        return true;
    }

    public void startWebBrowser(String url) {
        Bundle extras = new Bundle();
        extras.putString("startURL", url);
        showView(bfgWebBrowser.class, extras);
    }

    /**
     * Resolves one redirect hop off the UI thread and then navigates to the result with
     * skipLocalUrl set.
     */
    public void getRedirect(String preRedirect) {
        AsyncTask<String, Void, String> redirect = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String urlToLookUp = params[0];
                HttpURLConnection huc = null;
                String output;

                try {
                    URL url = new URL(urlToLookUp);
                    // HttpURLConnection follows same-protocol redirects by itself, so a Location
                    // header is left only when it did not follow, for example across protocols;
                    // otherwise getURL gives the URL it ended up at.
                    huc = (HttpURLConnection) url.openConnection();
                    huc.connect();

                    int responseCode = huc.getResponseCode();

                    output = huc.getHeaderField("Location");
                    if (!TextUtils.isEmpty(output)) {
                        return output;
                    }

                    output = huc.getURL().toString();
                    if (!TextUtils.isEmpty(output)) {
                        return output;
                    }

                    // Falls back to the original URL when the response has no Location and the
                    // connection reports no URL.
                    return urlToLookUp;

                } catch (MalformedURLException e) {
                    output = huc != null ? huc.getHeaderField("Location") : null;
                    if (!TextUtils.isEmpty(output)) {
                        return output;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (huc != null) {
                        huc.disconnect();
                    }
                }

                return urlToLookUp;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread, where navigateToURL can start activities.
                navigateToURL(result, true);
            }
        };

        redirect.execute(preRedirect);
    }
	
	/**
	 * Starts bfgDownloadService only when reachability reports exactly 1, and returns whether it
	 * was started. The resume flag is sent as the string "yes" or "no".
	 */
	protected boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent) {
		boolean bResult = false;
		
		//Determines whether Internet Connection Exists. If not, do not start Download Thread.
		if (bfgReachability.reachabilityForInternetConnection() == 1) {
			Intent intent = new Intent(getParentViewController(), bfgDownloadService.class);
			
			intent.putExtra("url", sUrl);
			intent.putExtra("filename", sFilename);
			intent.putExtra("component", sComponent);
			intent.putExtra("resume", bResume ? "yes" : "no");
		
			getParentViewController().startService(intent);
			
			bResult = true;
		}
		
		return bResult;
	}
	
	
	/**
	 * A static nested class, so it holds no reference to an activity or to the manager; it reaches
	 * the manager through sharedInstance when the download service's NOTIFY broadcast arrives.
	 */
	private static class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			
			if ((sAction != null) && sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY")) {
				bfgManagerInternal bmi = (bfgManagerInternal)sharedInstance();
				bmi.checkDownloads();
			}
		}
	}

	public bfgDownloadDb getDownloadDb() {
		return mDownloadDb;
	}
	
	/**
	 * Registers a receiver for the download-service broadcast on the activity unless one is
	 * already recorded for it. The new receiver is returned even when it was not registered.
	 */
	private DownloadReceiver registerDownloadReceiver(Activity activity) {
		String activityID =  activity.toString();
		final IntentFilter intentFilter = new IntentFilter("com.telvator.bfglib.bfgDownloadService.NOTIFY");
		DownloadReceiver downloadReceiver = new DownloadReceiver();
		
		if (!mDownloadReceiverByActivity.containsKey(activityID)) {
			activity.registerReceiver(downloadReceiver, intentFilter);
			mDownloadReceiverByActivity.put(activityID, downloadReceiver);
		} else {
			bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]", 
					                    activityID, mDownloadReceiverByActivity.get(activityID).toString()));
		}
		
		return downloadReceiver;
	}
	
	/**
	 * Removes the map entry before unregistering, so the entry is gone even if unregisterReceiver
	 * throws; an exception from unregistering is ignored.
	 */
	private DownloadReceiver unregisterDownloadReceiver(Activity activity) {
		String activityID =  activity.toString();
		DownloadReceiver downloadReceiver = mDownloadReceiverByActivity.get(activityID);
		
		if (downloadReceiver != null) {
			try {
			    mDownloadReceiverByActivity.remove(activityID);
			    activity.unregisterReceiver(downloadReceiver);
			} catch (Exception e) {
			}
		} else {
			bfgLog.w(TAG, String.format("Attempt to remove unregistered Download receiver from activity %s", activityID));
		}
		
		return downloadReceiver;
	}
	
	private boolean isUserPresentReceiverRegistered(Activity activity) {
		return mBfgUserPresentByActivity.containsKey(activity.toString());
	}
	
	/**
	 * Registers for ACTION_USER_PRESENT, which the system sends when the user unlocks the device.
	 */
	private bfgUserPresentReceiver registerUserPresentReceiver(Activity activity) {
		bfgUserPresentReceiver userPresentReceiver = new bfgUserPresentReceiver();
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		
		String activityID =  activity.toString();
		
		if (!mBfgUserPresentByActivity.containsKey(activityID)) {
			activity.registerReceiver(userPresentReceiver, intentFilter);
			mBfgUserPresentByActivity.put(activityID, userPresentReceiver);
		} else {
			bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]", 
						                activityID, mBfgUserPresentByActivity.get(activityID).toString()));
		}
		
		return userPresentReceiver;
	}
	
	private bfgUserPresentReceiver unregisterUserPresentReceiver(Activity activity) {
		String activityID =  activity.toString();
		bfgUserPresentReceiver userPresentReceiver = mBfgUserPresentByActivity.get(activityID);
		
		if (userPresentReceiver != null) {
			// Unlike the download receiver, the map entry is removed after the unregister attempt;
			// either way it ends up removed.
			try {
				activity.unregisterReceiver(userPresentReceiver);
			} catch (Exception e) {
			}
            mBfgUserPresentByActivity.remove(activityID);
		} else {
			bfgLog.w(TAG, String.format("Attempt to remove unregistered UserPresent receiver from activity %s", activityID));
		}
		
		return userPresentReceiver;
	}
	
	/**
	 * Opens the database only on the first reference. Example: resume of A opens it (0 to 1),
	 * resume of B only counts up (1 to 2), pause of A counts down (2 to 1), and pause of B closes
	 * it (1 to 0).
	 */
	private void openDownloadDatabase(Activity activity) {
		if(mDownloadDbOpenCount == 0) {
			// A database handle left over while the count is 0 is closed before a new one is
			// opened, so only one handle is ever held.
			if(mDownloadDb != null) {
				bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
				mDownloadDb.close();
			}
			
			mDownloadDb = new bfgDownloadDb(activity.getApplicationContext());
			mDownloadDb.open();	
		}
		
		mDownloadDbOpenCount++;
	}
	
	/**
	 * Closes only when the last reference is released; the count is decremented on every call.
	 */
	private void closeDownloadDatabase() {
		if(mDownloadDbOpenCount == 1)
		{
			if(mDownloadDb != null) {
				mDownloadDb.close();
				mDownloadDb = null;
			} else {
				bfgLog.w(TAG, "Attempt to close download database that wasn't open");
			}
		}	
		mDownloadDbOpenCount--;
	}
	
	// Check every download for completion
	private void checkDownloads() {
		// Does nothing while the database is closed, which is the case whenever no activity is
		// resumed.
		if(mDownloadDb != null) {
			ArrayList<String> asUrls = mDownloadDb.getDownloads();
			int nDownloads = asUrls.size();
			String 					sUrl;
			int 					nStatus;
			
			for (int i = 0; i < nDownloads; ++i) {
				sUrl = asUrls.get(i);
				
				// Check status for this download
				nStatus = mDownloadDb.getDownloadStatus(sUrl);
				
				// A status of -1 leaves the entry untouched. Game downloads notify on every other
				// status, and any status other than running removes the entry after that.
				if (nStatus != -1) {
					if(mDownloadDb.getDownloadComponent(sUrl).equals("game")) {
						bfgDownload.downloadStatusChanged();
					}
					
					if (nStatus != bfgDownloadDb.STATUS_RUNNING) {
						// Remove the download from the database
						mDownloadDb.removeDownload(sUrl);
					}
				}
			}
		}
	}
	
	
	/**
	 * Prefers the first tracked activity in RESUME, then the first in PAUSE, then the first in
	 * STOP, and returns null if none match. "First" follows the table's key iteration order.
	 */
	@Override
	public Activity getTopMostViewController() {
		Activity resumedActivity = null;
		
		for (Activity activity: mNewActivityTable.keySet()) {
			resumedActivity = activity;
			if (mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_RESUME)
			break;
		}

		// Each loop leaves the last visited activity in resumedActivity when nothing matched, so
		// the state is checked again before returning.
		if (resumedActivity != null && mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_RESUME) {
			return resumedActivity;
		} else {
			for (Activity activity: mNewActivityTable.keySet()) {
				resumedActivity = activity;
				if (mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_PAUSE)
				break;
			}

			if (resumedActivity != null && mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_PAUSE) {
				return resumedActivity;
			} else {
				for (Activity activity: mNewActivityTable.keySet()) {
					resumedActivity = activity;
					if (mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_STOP)
					break;
				}

				if (resumedActivity != null && mNewActivityTable.get(resumedActivity).intValue() == BFG_ACTIVITY_STATE_STOP) {
					return resumedActivity;
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public void setParentViewController(Activity parent) {
		mRootController = parent;
	}
	
	/**
	 * Dispatches "bfg_app_stop", then tears down the handler, the subsystem singletons and the
	 * notification center, closes the download database, and resets the tracking state.
	 */
	protected void cleanup() {
		bfgLog.d(TAG, "Cleanup should never be called. It is likely to have serious problems, since it destroys singletons!");
		NSNotification notification = NSNotification.notificationWithName("bfg_app_stop", null);
		NSNotificationCenter.dispatchNotification(notification);
		
		if (mEventHandler != null) {
			// Removes every pending runnable posted through _post and _postDelayed.
			mEventHandler.removeCallbacksAndMessages(null);
			mEventHandler = null;
		}
		
		((bfgPurchaseInternal)bfgPurchase.sharedInstance()).destroy();
		bfgUDIDManager.destroy();
		bfgNotificationUI.destroy();
		bfgReporting.destroy();
		bfgSettings.destroy();
        bfgKontagent.destroy();
        bfgHasOffers.destroy();
		bfgRating.destroy();
		bfgKochava.destroy();
		bfgUtils.destroy();
		bfgHistoryReporting.destroy();

		// Destroyed after the subsystems, so they can still use it while they shut down.
		NSNotificationCenter.destroy();
		
		
		if (mDownloadDb != null) {
			mDownloadDb.close();
			mDownloadDb = null;
			// Resets the reference count so a later setup starts from a closed database.
			mDownloadDbOpenCount = 0;
		}

		mInitialized = false;

		mNewActivityTable.clear();
		sSharedInstance = null;
	}
	
	void _post(Runnable r) {
		mEventHandler.post(r);
	}

	void _postDelayed(Runnable r, int delayMS) {
		mEventHandler.postDelayed(r, delayMS);
	}

	/**
	 * Runs on the parent activity's UI thread, and silently drops the runnable when there is no
	 * parent.
	 */
	void _postRunnable(Runnable r) {
		Activity parent = getParentViewController();
		if (parent != null) {
			parent.runOnUiThread(r);
		}
	}
	
	@Override
	public long currentPlaytime() {
		long currentPlaytime = bfgSettings.getLong("game_playtime", 0);
		Date timenow = new Date();
		long timeSessionStart = bfgSettings.getLong("session_starttime", 0);
		
		currentPlaytime += ((timenow.getTime() - timeSessionStart) / 1000);
		return currentPlaytime;
	}	

	/**
	 * Begins a session: stores a new id and start time, then classifies how the app was opened.
	 * Order of precedence: deep link, push, local notification, first session ("launch"),
	 * otherwise "resume".
	 */
	private void sessionStart(Activity activityResumed) {
		String strSessionID = UUID.randomUUID().toString();
		Date timeSessionStart = new Date();

		bfgSettings.set("session_id", strSessionID);
		bfgSettings.set("session_starttime", timeSessionStart.getTime());
		// Written at once so the start time survives the process being killed before sessionEnd.
		bfgSettings.write();
		bfgCrashlytics.sharedInstance().setString("session_id", strSessionID);

        // The no-argument attemptToResumeApplication resumes with no activity, and so no intent.
        Intent intent = activityResumed != null ? activityResumed.getIntent() : null;
        Bundle data = null;
        boolean fromUpsightPush = false;
        boolean fromLocal = false;
        if(intent != null ) {
            data = intent.getExtras();
            if(data != null) {
                // The static push flag is updated only when the intent has extras; otherwise it
                // keeps its previous value.
                sFromBFPush = data.getBoolean("opened_from_push", false);
                fromUpsightPush = data.getBoolean("pushMessage", false);
                fromLocal = data.getBoolean("openedFromLocal", false);
            }
        }

        if(bfgUtils.isIntentFromDeepLink(intent)) {
            sessionStartType = "deep_link";
        } else if(sFromBFPush | fromUpsightPush) {
            sessionStartType = "push_notification";
            if(sFromBFPush && data != null) {
                String trackingJSON = null;
                Bundle payload = data.getBundle("payload");
                if(payload != null) {
                    trackingJSON = payload.getString("tracking");
                } else {
                    bfgLog.e(TAG, "Failed to read payload from notification data");
                }
                if(trackingJSON != null) {
                    try {
                        JSONObject tracking = new JSONObject(trackingJSON);
                        // The push id is the integer "id" from the tracking JSON; invalid JSON is
                        // logged and the previous id is kept.
                        mPushId = String.valueOf(tracking.getInt("id"));
                    } catch (JSONException e) {
                        bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + trackingJSON, e);
                    }
                } else {
                    bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                }
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if(nc != null) {
                    // Posted even when the payload bundle is missing, in which case the
                    // notification object is null.
                    NSNotification notification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", payload);
                    nc.postNotification(notification, 0);
                }
            }
        } else if (fromLocal) {
            sessionStartType = "local_notification";
        } else if(mSessionCount == 0) {
            sessionStartType = "launch";
        } else {
            sessionStartType = "resume";
        }

        // Incremented after the classification, so only the very first session can be "launch".
        mSessionCount++;
		// Every session starts with "FAS"; setSessionEndEvent or navigateToURL may change it
		// before the session ends.
		sessionEndEvent = "FAS";
	}
	
	/**
	 * Ends a session. It adds the session's time to "game_playtime" and stores the end time on the
	 * adjusted clock, which the next resume compares against its 30 s window, then reports the end
	 * and stats.
	 */
	private void sessionEnd() {
		long currentPlaytime = currentPlaytime();
		Date timeSessionEnd = bfgTimeManager.sharedInstance().adjustedDate();
		
        bfgSettings.set("game_playtime", currentPlaytime);
        bfgSettings.set("session_endtime", timeSessionEnd.getTime());
		bfgSettings.write();
		bfgReporting.sharedInstance().sendSessionEnd();
		// Allows notification_bfgudid_updated to send a new session-start event in the next
		// session.
		mSessionStartEventAlreadySent = false;

		bfgReportingInternal.updateGDNStats();
		bfgReportingInternal.sendSDKStats();

	}
	
	/**
	 * Requests startup settings with a Volley GET and copies each non-null field of the parsed
	 * response into bfgSettings, then writes the settings and posts
	 * "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED". On a network error it only logs.
	 */
	private void requestStartupSettings() {
		// The VAR_ tokens in the path are filled by standardizeGetURL; "mts_serverdomain" can
		// replace the default server domain.
		String serverdomain = bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.vendor.example", "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, serverdomain, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    bfgLog.d(TAG, "BFG SDK - Received startup settings.");
                    Gson gson = new Gson();
                    bfgStartupResponseParams parameters = gson.fromJson(response.toString(), bfgStartupResponseParams.class);
                    if (parameters.getAppStoreId() != null)
                        bfgSettings.set("app_store_id", parameters.getAppStoreId());
                    if (parameters.getAppStore() != null)
                        bfgSettings.set("app_store", parameters.getAppStore());
                    if (parameters.getRatingUrl() != null)
                        bfgSettings.set("rating_url", parameters.getRatingUrl());
                    // A review URL overwrites the rating URL set just above, so it takes
                    // precedence when both are present.
                    if (parameters.getReviewUrl() != null) {
                        bfgSettings.set("rating_url", parameters.getReviewUrl());
                        bfgSettings.set("review_url", parameters.getReviewUrl());
                    }
                    if (parameters.getRatingsPrompt() != null) {
                        bfgSettings.set("ratings_prompt", parameters.getRatingsPrompt());
                        // Read back with a default of 1, so a stored 1 enables the ratings prompt
                        // and any other value disables it.
                        if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
                            bfgRating.sharedInstance().enableRatingsPrompt();
                        } else {
                            bfgRating.sharedInstance().disableRatingsPrompt();
                        }
                    }
                    if (parameters.getCrashAnalytics() != null)
                        bfgSettings.set("crashanalytics", parameters.getCrashAnalytics());
                    if (parameters.getReportingPercentage() != null)
                        bfgSettings.set("reportingPercentage", parameters.getReportingPercentage());
                    if (parameters.getNotifications() != null)
                        bfgSettings.set("notification", parameters.getNotifications());

                    if (parameters.getVendors().size() > 0) {
                        List<bfgStartupTrackingParams> vendors = parameters.getVendors();
                        // Each recognized vendor name gets its own Hashtable holding only the
                        // non-null fields that vendor uses; a missing name, missing settings or an
                        // unknown name is logged and skipped.
                        for (bfgStartupTrackingParams vendorParams : vendors) {
                            String vendor = vendorParams.getVendor();
                            if (vendor == null) {
                                bfgLog.d(TAG, "WARNING: No vendor name for params");
                            } else {
                                bfgVendorSettings settings = vendorParams.getSetting();
                                if (settings == null) {
                                    bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendor);
                                } else if (vendor.equalsIgnoreCase("kochava")) {
                                    Hashtable<String, Object> kochavaSettings = new Hashtable<String, Object>();
                                    if (settings.getStartDatetime() != null)
                                        kochavaSettings.put("start_datetime", settings.getStartDatetime());
                                    if (settings.getEndDatetime() != null)
                                        kochavaSettings.put("end_datetime", settings.getEndDatetime());
                                    if (settings.getAppId() != null)
                                        kochavaSettings.put("app_id", settings.getAppId());
                                    bfgSettings.set("kochava", kochavaSettings);
                                } else if (vendor.equalsIgnoreCase("playhaven")) {
                                    Hashtable<String, Object> playhavenSettings = new Hashtable<String, Object>();
                                    if (settings.getStartDatetime() != null)
                                        playhavenSettings.put("start_datetime", settings.getStartDatetime());
                                    if (settings.getEndDatetime() != null)
                                        playhavenSettings.put("end_datetime", settings.getEndDatetime());
                                    bfgSettings.set("playhaven", playhavenSettings);
                                } else if (vendor.equalsIgnoreCase("hasoffers")) {
                                    Hashtable<String, Object> hasOffersSettings = new Hashtable<String, Object>();
                                    if (settings.getStartDatetime() != null)
                                        hasOffersSettings.put("start_datetime", settings.getStartDatetime());
                                    if (settings.getEndDatetime() != null)
                                        hasOffersSettings.put("end_datetime", settings.getEndDatetime());
                                    bfgSettings.set("hasoffers", hasOffersSettings);
                                } else if (vendor.equalsIgnoreCase("kontagent")) {
                                    Hashtable<String, Object> kontagentSettings = new Hashtable<String, Object>();

                                    if (settings.getStartDatetime() != null)
                                        kontagentSettings.put("start_datetime", settings.getStartDatetime());
                                    if (settings.getEndDatetime() != null)
                                        kontagentSettings.put("end_datetime", settings.getEndDatetime());
                                    if (settings.getAppVersion() != null)
                                        kontagentSettings.put("appVersion", settings.getAppVersion());

                                    if (settings.getApiKey1() != null)
                                        kontagentSettings.put("api_key1", settings.getApiKey1());
                                    if (settings.getApiKey2() != null)
                                        kontagentSettings.put("api_key2", settings.getApiKey2());

                                    bfgSettings.set("kontagent", kontagentSettings);
                                } else {
                                    bfgLog.d(TAG, "WARNING: Unknown vendor" + vendor);
                                }
                            }
                        }
                    }
                    if (parameters.getVModeOverride() != null) {
                        bfgSettings.set("vmode", parameters.getVModeOverride());
                        // The override is stored first; only the verifier of the current store
                        // re-reads it, and other store names just keep the stored value.
                        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Amazon")) {
                            bfgVerificationAmazon.sharedInstance().setVMode();
                        } else if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) {
                            bfgVerificationGoogle.sharedInstance().setVMode();
                        }
                    }
                    if (parameters.getGdnEnabled() != null)
                        bfgSettings.set("dashboard_active", parameters.getGdnEnabled());
                } catch (Exception e) {
                    bfgLog.e(TAG, "onResponse: EXCEPTION", e);
                }
                // Outside the try, so fields applied before any exception in parsing are still
                // written, and listeners are notified either way.
                bfgSettings.write();
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
            }
        });
        bfgVolley.getInstance(getBaseContext()).addToRequestQueue(jsObjRequest);
	}

	/**
	 * True when no tracked activity is in CREATE, START, RESUME or PAUSE, that is every tracked
	 * activity is stopped; an empty table also counts as stopped.
	 */
	private boolean allActivitiesStopped() {
		return (!mNewActivityTable.contains(BFG_ACTIVITY_STATE_START) && !mNewActivityTable.contains(BFG_ACTIVITY_STATE_CREATE) && !mNewActivityTable.contains(BFG_ACTIVITY_STATE_RESUME) && !mNewActivityTable.contains(BFG_ACTIVITY_STATE_PAUSE));
	}
	
	/**
	 * Picks the settings file for setup. A first run stores the current version code and opens the
	 * first-launch file. If the stored version is older, for example "12" stored and "13" current,
	 * it stores the new code and opens the upgrade file. Otherwise it opens the first-launch file.
	 */
	private String getSettingsFilename() {
		
		String settingsFileToOpen = "bfg_first_launch_settings";
		
		if(bfgSettings.get("app_version", null) == null)
		{
			if(bfgUtils.getAppVersionCode() != null)
			{
				bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
			}
		}
		else if(bfgUtils.getAppVersionCode() != null)
		{
			// Both version codes must be numeric strings; Integer.parseInt throws
			// NumberFormatException otherwise.
			int iAppVersion = Integer.parseInt((String)bfgSettings.get("app_version"));
			int iCurrentVersion = Integer.parseInt(bfgUtils.getAppVersionCode());
		
			if(iAppVersion < iCurrentVersion)
			{
				bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
				settingsFileToOpen = "bfg_upgrade_settings";
			}
		}

		
		return settingsFileToOpen;
	}

	public String getPushId() {
		return mPushId;
	}

    /**
     * Registered by setup only when it started offline; the store key is fetched on the first
     * change that finds a connection, and the observer is removed only then.
     */
    public void notification_network_changed(NSNotification notification) {
        if (checkForInternetConnection(false) && (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle)) {
            bfgUtils.getAndroidStoreKey();
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }
    }
	
	private void updateActivityStatus(Activity activity, int newStatus, boolean addNewActivity) {
		// Adds an activity only when addNewActivity is true (create, start, resume); pause and
		// stop update an activity only if it is already present.
		if (mNewActivityTable.containsKey(activity) || addNewActivity) {
			mNewActivityTable.put(activity, newStatus);
		}
	}
	
	
	/**
	 * Finishes and untracks every other tracked activity of the same class as newActivity, and
	 * reports whether any was removed; newActivity itself is kept.
	 */
	protected boolean removeDuplicateActivityInternal(Activity newActivity) {
		boolean removedAny = false;
		for (Activity activityOnStack : mNewActivityTable.keySet()) {
			if (activityOnStack.getClass().equals(newActivity.getClass())) {
				if (activityOnStack != newActivity) {
					try {
					    activityOnStack.finish();
					} catch (Exception e) {
						bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
					}
					
					// Remove the orphaned activity from the table
					mNewActivityTable.remove(activityOnStack);
					removedAny = true;
				}
			}
		}
		
		return removedAny;
	}
	
	/**
	 * Compares identity with the current parent, so a recreated activity of the same class does
	 * not count until it is set as the parent.
	 */
	private boolean isParentViewController(Activity activity) {
		Activity parent = getParentViewController();
		return (parent != null) && (activity == parent);
	}
	
	@SuppressWarnings("unused")
	private String simpleObjectId(Object o) {
		// Formats as the simple class name and hex hash code, for example "MainActivity@1a2b3c",
		// or "NULL" for null.
		return (o != null) ? String.format("%s@%s", o.getClass().getSimpleName(), Integer.toHexString(o.hashCode())) : "NULL";
	}

}
