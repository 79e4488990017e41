/*
 * Connects the game engine with Android and the bfglib SDK through static methods only. Calls that
 * touch views, dialogs, ads, purchases, rating or reporting are wrapped in Runnables and posted to
 * the UI thread of bfgManager's parent view controller. The Native* methods go the other way: they
 * post JNI calls into the engine onto the Cocos2d-x GL thread. Queries for version, memory,
 * preferences, reachability and button visibility run synchronously on the caller's thread. No
 * state is kept here; each call fetches the current Cocos2dxActivity, FriendsApplication
 * preferences or SDK singleton at the moment it runs.
 */
package com.ralverex.bigfish;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Debug;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.ralverex.FriendsApplication;
import com.ralverex.FriendsKeyboardHandler;
import com.ralverex.HockeyAppController;
import com.ralverex.graphics.ImageHelper;
import com.ralverex.log.FriendsLog;
import com.ralverex.permission.PermissionChecking;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.R;

public class BigFishNativeBridge
{
        /**
         * Log tag for every FriendsLog call in this class, equal to the simple class name.
         */
        public static final String TAG = BigFishNativeBridge.class.getSimpleName();

        // Wallpaper:
        public static void SaveWallpaperJpg(final byte[] jpgImage)
        {
                // The byte array is captured by both Runnables below, so it must not be changed by
                // the caller until the save has run on the UI thread.
                FriendsLog.d(TAG, "SaveWallpaperJpg");

        	// The save step is kept in its own Runnable so two paths can reuse it: directly when
        	// write permission is already held, or later from the permission callback. It does no
        	// permission check itself. It picks the success or error dialog from ImageHelper's
        	// boolean result and uses localized strings for both the title and the message.
        	final Runnable saveWallpaperProcess = new Runnable()
        	{
                        @Override
                        public void run()
                        {
                                Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();

                                boolean isSuccess = ImageHelper.SaveWallpaperJpg(jpgImage, mainActivity);

                                if(isSuccess)
                                {
                                        mainActivity.showDialog(mainActivity.getResources().getString(R.string.BFG_SUCCESS), mainActivity.getResources().getString(R.string.CE_SET_WALLPAPER_SAVE_SUCCESS));
                                }
                                else
                                {
                                        mainActivity.showDialog(mainActivity.getResources().getString(R.string.BFG_ERROR), mainActivity.getResources().getString(R.string.CE_SET_WALLPAPER_SAVE_SUCCESS_NOT));
                                }
                        }
                };

        	// The permission check, the request and the inline save all happen on the UI thread,
        	// so the dialog shown by saveWallpaperProcess is created there when the permission is
        	// already held.
        	runOnUiThread( new Runnable()
                {
                        @Override
                        public void run()
                        {
                                Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();

                                if( PermissionChecking.checkWriteExternalStorage(mainActivity) )
                                {
                                        saveWallpaperProcess.run();
                                }
                                else
                                {
                                        // The request goes through the activity's own
                                        // PermissionChecking instance so that the result can reach
                                        // this callback.
                                        mainActivity.getPermissionChecking().requestWriteExternalStorage( new PermissionChecking.PermissionCheckingCallback()
                                        {
                                                @Override
                                                public void onCheckCompleted(boolean isGranted)
                                                {
                                                        // Runs the save whatever isGranted is, so which
                                                        // dialog appears depends only on the boolean
                                                        // ImageHelper returns.
                                                        saveWallpaperProcess.run();
                                                }
                                        } );
                                }
                        }
                } );
        }

        public static String GetGameVersion()
        {
                // Fallback returned when any step below throws, for example when getActivity
                // returns null or the package lookup fails with a name-not-found error.
                String version = "1.0.0";

                try
                {
                        // Flags 0 ask getPackageInfo for no extra sections; only versionName is
                        // read from the result.
                        Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();
                        PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                        version = pInfo.versionName;
                }
                catch (Exception e)
                {
                        // nothing
                }

                return version;
        }

        /**
         * Queries the system synchronously on the caller's thread, unlike the UI methods in this
         * class that post their work.
         */
        public static int GetMemoryUsageInKb()
        {
                // Stays 0 if anything in the lookup throws, so a caller cannot tell a failure from
                // a zero reading.
                int memoryUsageInKb = 0;

                try
                {
                        int pid = android.os.Process.myPid();

                        ActivityManager am = (ActivityManager) Cocos2dxActivity.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                        // getProcessMemoryInfo takes an array of pids and returns one MemoryInfo
                        // per entry; with a single-element array only index 0 exists.
                        Debug.MemoryInfo memoryInfo = am.getProcessMemoryInfo(new int[] {pid})[0];
                        // Android reports total PSS in kilobytes, so no conversion is needed; a
                        // reading of 153600 means about 150 MB.
                        memoryUsageInKb = memoryInfo.getTotalPss();
                }
                catch (Exception e)
                {
                        // nothing
                }

                return memoryUsageInKb;
        }

        /**
         * This and the next three queries read FriendsApplication's game preferences directly on
         * the caller's thread and return the values unchanged.
         */
        public static boolean IsFullGame()
        {
                return FriendsApplication.GetGamePreferences().IsFullGame();
        }

        public static boolean IsDebugDefined()
        {
                return FriendsApplication.GetGamePreferences().IsDebugDefined();
        }

        public static boolean IsEnabledCryptedSavefiles()
        {
                return FriendsApplication.GetGamePreferences().IsEnabledCryptedSavefiles();
        }

        public static int GetScriptPackingMode()
        {
                return FriendsApplication.GetGamePreferences().GetScriptPackingMode();
        }

        /**
         * Overload with no argument; it passes true so the overlay fades in.
         */
        public static void ShowLongOperationUI()
        {
                ShowLongOperationUI(true);
        }

        /**
         * Overload with no argument; it passes true so the overlay fades out.
         */
        public static void HideLongOperationUI()
        {
                HideLongOperationUI(true);
        }

        /**
         * Posted to the UI thread because Show receives the activity and its top layout view, and
         * Android views may only be touched from that thread.
         */
        public static void ShowLongOperationUI(final boolean isToFade)
        {
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();

                                mainActivity.getLongOperationUI().Show(mainActivity, mainActivity.getTopLayout(), isToFade);
                        }
                });
        }

        /**
         * Hide acts on the LongOperationUI object held by the activity, fetched again when the
         * Runnable runs, so it reaches the same object Show used.
         */
        public static void HideLongOperationUI(final boolean isToFade)
        {
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                Cocos2dxActivity mainActivity = Cocos2dxActivity.getActivity();

                                mainActivity.getLongOperationUI().Hide(isToFade);
                        }
                });
        }

        /**
         * Sets a maximum length and an optional letters-and-digits-only restriction on the
         * engine's text field; FriendsKeyboardHandler builds the filter array from both arguments.
         */
        public static void SetKeyboardProperties(final int maxLength, final boolean isUseOnlyLettersAndDigits)
        {
                runOnUiThread( new Runnable()
                {
                        @Override
                        public void run()
                        {
                                Cocos2dxEditText editText = Cocos2dxActivity.getActivity().getGLSurfaceView().getCocos2dxEditText();

                                // The edit text may not exist yet; in that case the request is
                                // dropped and not retried, so the engine must call again once the
                                // field exists.
                                if(editText != null)
                                {
                                        editText.setFilters(FriendsKeyboardHandler.GetTextFieldInputFilters(maxLength, isUseOnlyLettersAndDigits));
                                }
                        }
                } );
        }

        /**
         * Posted to the UI thread and forwarded as is to the activity's setKeepScreenOn.
         */
        public static void PreventDeviceFromSleeping(final boolean isPrevent)
        {
                runOnUiThread( new Runnable()
                {
                        @Override
                        public void run()
                        {
                                Cocos2dxActivity.getActivity().setKeepScreenOn(isPrevent);
                        }
                } );
        }

        // ------------------------------------------------------------------
        // BigFish:
        // ------------------------------------------------------------------

        public static void OnMainMenuAppeared()
        {
                // Ads are started on the UI thread through the BigFishController singleton;
                // OnMainMenuDisappeared calls StopAds on that same instance.
                FriendsLog.d(TAG, "OnMainMenuAppeared");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                BigFishController.GetInstance().StartAds();
                        }
                });
        }

        public static void OnMainMenuDisappeared()
        {
                FriendsLog.d(TAG, "OnMainMenuDisappeared");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                BigFishController.GetInstance().StopAds();
                        }
                });
        }

        public static void OnMoreGamesPressed()
        {
                FriendsLog.d(TAG, "OnMoreGamesPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Every SDK call in this section goes through runOnUiThread,
                                // because the bfglib screens are opened from the parent view
                                // controller.
                                bfgManager.sharedInstance().showMoreGames();
                        }
                });
        }

        public static void OnNewsletterPressed()
        {
                FriendsLog.d(TAG, "OnNewsletterPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // The newsletter screen is parented to bfgManager's parent view
                                // controller, the same object whose UI thread runs this Runnable.
                                bfgSplash.displayNewsletter(bfgManager.getParentViewController());
                        }
                });
        }

        public static void OnSupportPressed()
        {
                FriendsLog.d(TAG, "OnSupportPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // The support page opens only when
                                // CheckForInternetConnectionAndShowDialog returns true; otherwise
                                // nothing is opened here. Privacy and terms below use the same
                                // gate.
                                if(BigFishPurchaseController.CheckForInternetConnectionAndShowDialog())
                                {
                                        bfgManager.sharedInstance().showSupport();
                                }
                        }
                });
        }

        public static void OnPrivacyPolicyPressed()
        {
                FriendsLog.d(TAG, "OnPrivacyPolicyPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                if(BigFishPurchaseController.CheckForInternetConnectionAndShowDialog())
                                {
                                        bfgManager.sharedInstance().showPrivacy();
                                }
                        }
                });
        }

        public static void OnTermsOfUsePressed()
        {
                FriendsLog.d(TAG, "OnTermsOfUsePressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                if(BigFishPurchaseController.CheckForInternetConnectionAndShowDialog())
                                {
                                        bfgManager.sharedInstance().showTerms();
                                }
                        }
                });
        }

        public static void OnUnlockNowPressed()
        {
                FriendsLog.d(TAG, "OnUnlockNowPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Starts the purchase flow through the controller owned by
                                // BigFishController with arguments true and null; their meaning is
                                // defined in BigFishPurchaseController.
                                BigFishController.GetInstance().GetPurchaseController().StartPurchase(true, null);
                        }
                });
        }

        public static void OnAlreadyPurchasedPressed()
        {
                FriendsLog.d(TAG, "OnAlreadyPurchasedPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Restore runs on the UI thread through the same purchase
                                // controller as StartPurchase, with the argument true.
                                BigFishController.GetInstance().GetPurchaseController().RestorePurchase(true);
                        }
                });
        }

        public static void OnGuidePressed()
        {
        }

        public static void OnRateNowPressed()
        {
                FriendsLog.d(TAG, "OnRateNowPressed");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Main-menu rating goes through the bfgRating singleton, which
                                // also decides whether the rate button may show.
                                bfgRating.sharedInstance().mainMenuRateApp();
                        }
                });
        }

        public static void OnRateTriggered()
        {
                FriendsLog.d(TAG, "OnRateTriggered");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Tells bfgRating that a significant event happened, passing the
                                // parent view controller so the SDK can show its own UI.
                                bfgRating.sharedInstance().userDidSignificantEvent(bfgManager.getParentViewController());
                        }
                });
        }

        public static void OnMainMenuGiveFeedback()
        {
                FriendsLog.d(TAG, "OnMainMenuGiveFeedback");

                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Feedback is passed to bfgRating with the same parent view
                                // controller used by the other SDK screens.
                                bfgRating.sharedInstance().mainMenuGiveFeedback(bfgManager.getParentViewController());
                        }
                });
        }

        public static boolean IsCanShowNewsletterButton()
        {
                // The button may show only while bfgSplash.getNewsletterSent() is false.
                return !bfgSplash.getNewsletterSent();
        }

        public static boolean IsCanShowMainMenuRateButton()
        {
                // The answer comes from bfgRating at call time and is not cached here, so it is
                // re-read on each call.
                return bfgRating.sharedInstance().canShowMainMenuRateButton();
        }

        /**
         * Checks reachability synchronously on the caller's thread; any nonzero status counts as
         * connected, whatever kind of connection it names.
         */
        public static boolean IsInternetConnectionPresent()
        {
                final int connectionStatus = bfgReachability.reachabilityForInternetConnection();
                // 0 means not reachable
                return (connectionStatus != 0);
        }

        /**
         * Handles events that carry no string id. The int from the engine is mapped through
         * BigFishEvent.Get. An unknown id logs a warning and stops. A known event with no case
         * here, such as LEVEL_START, which ReportEventWithID handles, is logged at info level and
         * otherwise ignored.
         */
        public static void ReportEvent(final int eventId)
        {
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                BigFishEvent event = BigFishEvent.Get(eventId);
                                if(event == null)
                                {
                                        FriendsLog.w(TAG, "ReportEvent doesn't exists with id = " + eventId);
                                        return;
                                }

                                FriendsLog.i(TAG, "ReportEvent: " + event.toString());

                                // Each case forwards to one bfgGameReporting method on the shared
                                // instance; no case needs any extra data.
                                switch (event)
                                {
                                        case MAIN_MENU_SHOWN:
                                                bfgGameReporting.sharedInstance().logMainMenuShown();
                                                break;

                                        case OPTIONS_SHOWN:
                                                bfgGameReporting.sharedInstance().logOptionsShown();
                                                break;

                                        case PURCHASE_MAIN_MENU_SHOWN:
                                                bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
                                                break;

                                        case PURCHASE_MAIN_MENU_CLOSED:
                                                bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
                                                break;

                                        case GAME_COMPLETED:
                                                bfgGameReporting.sharedInstance().logGameCompleted();
                                                break;

                                        case GAME_HINT_REQUEST:
                                                bfgGameReporting.sharedInstance().logGameHintRequested();
                                                break;
                                }
                        }
                });
        }

        /**
         * Same mapping and warning as ReportEvent, but for events that carry a string id, which is
         * passed to the matching bfgGameReporting call. An event with no case here, such as
         * MAIN_MENU_SHOWN, is only logged at info level.
         */
        public static void ReportEventWithID(final int eventId, final String id)
        {
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                BigFishEvent event = BigFishEvent.Get(eventId);
                                if(event == null)
                                {
                                        FriendsLog.w(TAG, "ReportEvent doesn't exists with id = " + eventId);
                                        return;
                                }

                                // The id is concatenated as is, so a null id appears as the text
                                // null in the log and is still passed on below.
                                FriendsLog.i(TAG, "ReportEventWithID: " + event.toString() + " " + id);

                                switch (event)
                                {
                                        case PURCHASE_PAYWALL_SHOWN:
                                                bfgGameReporting.sharedInstance().logPurchasePayWallShown(id);
                                                break;

                                        case PURCHASE_PAYWALL_CLOSED:
                                                // Closing the paywall is reported as two events in
                                                // this order: an IAP button tap with the fixed
                                                // argument 3, then the paywall close with the id.
                                                bfgGameReporting.sharedInstance().logIAPButtonTapped(3);
                                                bfgGameReporting.sharedInstance().logPurchasePayWallClosed(id);
                                                break;

                                        case LEVEL_START:
                                                bfgGameReporting.sharedInstance().logLevelStart(id);
                                                break;

                                        case LEVEL_FINISHED:
                                                bfgGameReporting.sharedInstance().logLevelFinished(id);
                                                break;

                                        case MINIGAME_START:
                                                bfgGameReporting.sharedInstance().logMiniGameStart(id);
                                                break;

                                        case MINIGAME_SKIPPED:
                                                bfgGameReporting.sharedInstance().logMiniGameSkipped(id);
                                                break;

                                        case MINIGAME_FINISHED:
                                                bfgGameReporting.sharedInstance().logMiniGameFinished(id);
                                                break;

                                        case ACHIEVEMENT_EARNED:
                                                bfgGameReporting.sharedInstance().logAchievementEarned(id);
                                                break;
                                }
                        }
                });
        }

        // ------------------------------------------------------------------
        // INTERNAL:
        // ------------------------------------------------------------------

        private static void runOnUiThread(Runnable runnable)
        {
                // All UI-thread posting in this class goes through here, so
                // bfgManager.getParentViewController() must return an object before any of those
                // methods is called.
                bfgManager.getParentViewController().runOnUiThread(runnable);
        }

        // ------------------------------------------------------------------
        // NATIVE:
        // ------------------------------------------------------------------

        public static void NativeGameAppStart()
        {
                // The Native* methods carry the Java-to-engine direction: each posts its JNI call
                // with Cocos2dxHelper.runOnGLThread, so native code runs on the engine's GL thread
                // and not on the caller's thread, which may be the UI thread.
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                nativeGameAppStart();
                        }
                });
        }

        public static void NativeOnISPlashSubscriptionCompleted()
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Same pattern as NativeGameAppStart: the call is queued on the GL
                                // thread and this method returns before native code runs.
                                nativeOnISPlashSubscriptionCompleted();
                        }
                });
        }

        public static void NativeOnPurchaseFailed()
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Purchase outcomes reach native code only on the GL thread, so a
                                // Java caller gets no result and cannot tell when native code has
                                // handled it.
                                nativeOnPurchaseFailed();
                        }
                });
        }

        public static void NativeOnPurchaseCompleted()
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                nativeOnPurchaseCompleted();
                        }
                });
        }

        public static void NativeOnGDNMainMenuPressed()
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Focus gain reaches native code before the main-menu press, and
                                // both run in one GL-thread task, so no other task queued on that
                                // thread runs between them.
                                nativeFocusGain();
                                nativeOnMainMenuPressed();
                        }
                });
        }

        public static void NativeFocusLost()
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                        }
                });
        }

        public static void NativeFocusGain(final boolean isColdStart)
        {
                Cocos2dxHelper.runOnGLThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                        }
                });
        }

        /**
         * Calls the native version query directly on the caller's thread, unlike the Native*
         * callbacks, and returns its int unchanged.
         */
        public static int GetNativeCodeVersion()
        {
                return getNativeCodeVersion();
        }

        public static void SaveJavaDummyException()
        {
                // Passes a fixed "LUA CRASH" label to HockeyAppController; no details from the
                // engine are passed along.
                HockeyAppController.saveJavaDummyException("LUA CRASH");
        }

        /**
         * JNI declarations implemented in the loaded native library; the private ones can be
         * called only from this class.
         */
        private static native void nativeGameAppStart();
        private static native void nativeOnISPlashSubscriptionCompleted();
        private static native void nativeOnPurchaseFailed();
        private static native void nativeOnPurchaseCompleted();
        /**
         * Package-private, unlike the other native methods, so other classes in
         * com.ralverex.bigfish can call it directly.
         */
        native static boolean nativeIsPurchased();
        private static native void nativeOnMainMenuPressed();
        private static native void nativeFocusLost();
        private static native void nativeFocusGain();

        /**
         * Native side of GetNativeCodeVersion, which is its public wrapper.
         */
        private static native int getNativeCodeVersion();
}
