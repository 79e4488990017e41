/*
 * Shows at most one startup notification from the settings as an alert dialog. When the
 * settings-updated notification arrives, dataUpdated picks one entry per message id (preferring
 * the user's language), keeps the first one that is inside its date window and has not been shown
 * since its start, and runs displayAlert on the root activity's UI thread. displayAlert builds the
 * dialog on the top activity and pauses the app, or waits for the branding screen to finish. A
 * button click or a dismissal records the show time in the "notificationsshown.pb" pasteboard
 * item, and onDismiss resumes the app. mAlertData and mAlertView carry the chosen entry and the
 * open dialog between these steps.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {

    /**
     * Pasteboard item mapping a message id string to a table from bundle key to show-time string.
     */
    private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
    /**
     * Bundle key for show-once entries; other entries store their time under the app identifier,
     * so their records are kept per app.
     */
    private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
    private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
    private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
    private static final String LINK_TYPE_INTERNAL = "internal";
    private static final String TAG = "bfgNotificationUI";
    /** The pattern of the notification dates and of the recorded show times. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static bfgNotificationUI sSharedInstance = null;
    /**
     * The entry chosen by dataUpdated; it is cleared whenever display is abandoned.
     */
    private bfgStartupNotificationParams mAlertData;
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
    /**
     * The dialog on screen; while it is set, dataUpdated picks nothing new.
     */
    private AlertDialog mAlertView;
    private Runnable mDisplayAlertRunner;

    public static bfgNotificationUI sharedInstance() {
        return sSharedInstance;
    }

    public bfgNotificationUI() {
        // dataUpdated is registered by method name for the settings-updated notification, and
        // destroy removes this observer.
        NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        this.mDisplayAlertRunner = new Runnable() {
            public void run() {
                bfgNotificationUI.this.displayAlert();
            }
        };
    }

    /**
     * Synchronized so concurrent calls create one instance and register one observer.
     */
    public static synchronized void initialize() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgNotificationUI();
        }

    }

    public static synchronized void destroy() {
        if (sSharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
            sSharedInstance.mAlertView = null;
            sSharedInstance.mDisplayAlertRunner = null;
            sSharedInstance = null;
        }

    }

    private String getBundleKey(boolean bShowOnce) {
        return bShowOnce ? "showOncePerUser" : bfgUtils.getAppIdentifier();
    }

    /**
     * Selection skips any entry whose dates fail to parse or whose window does not contain now. It
     * also skips an entry already shown at or after its start date, so moving the start date later
     * makes an entry eligible again. The first entry that passes these checks is taken, in the
     * list's HashMap order.
     */
    public void dataUpdated(NSNotification notification) {
        if (this.mAlertView == null) {
            this.mAlertData = null;
            List notificationsSet = this.getLocalizedNotificationsSet();
            if (notificationsSet != null) {
                Hashtable notificationsShown = bfgUtils.getPasteboardItem("notificationsshown.pb");
                Date today = new Date();
                DateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
                Iterator paramIterator = notificationsSet.iterator();

                while (paramIterator.hasNext()) {
                    bfgStartupNotificationParams notificationParam = (bfgStartupNotificationParams) paramIterator.next();

                    try {
                        Date startDate = dateFormatter.parse(notificationParam.getStartDateTime());
                        Date endDate = dateFormatter.parse(notificationParam.getEndDateTime());
                        // after and before are strict, so a time equal to the start or end still
                        // passes.
                        if (today.after(endDate) || today.before(startDate)) {
                            continue;
                        }

                        // Skip notifications already shown since their start date
                        String messageId = Integer.toString(notificationParam.getMessageId());
                        if (notificationsShown.containsKey(messageId)) {
                            Hashtable theNotificationShown = (Hashtable) notificationsShown.get(messageId);
                            // The key must match the one alertView used when it recorded the
                            // entry, or the record is not found.
                            String shownDateString = (String) theNotificationShown.get(this.getBundleKey(notificationParam.getShowOnce() != 0));
                            if (shownDateString != null) {
                                Date shownDate = dateFormatter.parse(shownDateString);
                                // A show time equal to the start date also counts as already
                                // shown.
                                if (shownDate.compareTo(startDate) >= 0) {
                                    continue;
                                }
                            }
                        }
                    } catch (ParseException e) {
                        bfgLog.e("bfgNotificationUI", "Exception occurred parsing notification dates", e);
                        continue;
                    }

                    // No notification is shown for these languages
                    if (Locale.getDefault() != null && Locale.getDefault().getLanguage() != null) {
                        String lang = Locale.getDefault().getLanguage().toLowerCase();
                        if (lang.equals("ru") || lang.equals("de") || lang.equals("fr") || lang.equals("ja")) {
                            this.mAlertData = null;
                            break;
                        }
                    }

                    this.mAlertData = notificationParam;
                    break;
                }

                // Display goes through the root activity's UI thread, and nothing is posted when
                // no root activity is set.
                if (this.mAlertData != null && bfgManager.getParentViewController() != null) {
                    bfgManager.getParentViewController().runOnUiThread(this.mDisplayAlertRunner);
                }

            }
        }
    }

    /**
     * Called by name after branding completes. It waits 500 ms, unregisters itself so it runs
     * once, and then selects again; the null argument is not read by dataUpdated.
     */
    public void _handleBrandingSequenceComplete(NSNotification notification) {
        final bfgNotificationUI ui = this;
        bfgManager.postDelayed(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
                bfgNotificationUI.this.dataUpdated(null);
            }
        }, 500);
    }

    /**
     * The dialog is attached to the manager's top activity; a missing or finishing activity drops
     * the chosen entry.
     */
    public void displayAlert() {
        if (this.mAlertData != null) {
            Activity parentActivity = bfgManager.sharedInstance().getTopMostViewController();
            if (parentActivity == null) {
                this.mAlertData = null;
            } else if (parentActivity instanceof bfgBrandingViewController) {
                // Retry once the branding sequence has finished
                this.mAlertData = null;
                NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            } else if (parentActivity.isFinishing()) {
                this.mAlertData = null;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                String strTitle = this.mAlertData.getTitle();
                String strMessage = this.mAlertData.getMessage();
                String strCancel = this.mAlertData.getCancelButtonTitle();
                if (strTitle != null) {
                    builder.setTitle(strTitle);
                }

                if (strMessage != null) {
                    builder.setMessage(strMessage);
                }

                if (strCancel != null) {
                    builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cancel button reports index 0, the "no" case in alertView.
                            bfgNotificationUI.this.alertView(dialog, 0);
                        }
                    });
                }

                String otherButtonTitle = this.mAlertData.getOtherButtonTitle();
                // The positive button is added only for a non-empty title, while the cancel button
                // needs only a non-null title.
                if (!TextUtils.isEmpty(otherButtonTitle)) {
                    builder.setPositiveButton(otherButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is DialogInterface.BUTTON_POSITIVE, which is -1, so alertView
                            // takes its default branch and opens the link.
                            bfgNotificationUI.this.alertView(dialog, which);
                        }
                    });
                }

                this.mAlertView = builder.create();
                this.mAlertView.setOwnerActivity(parentActivity);
                // Registers onDismiss so the app is resumed however the dialog closes.
                this.mAlertView.setOnDismissListener(this);

                // When show() throws, the app is not paused and no opened notification is sent,
                // and mAlertView is cleared so a later dataUpdated can show a notification.
                try {
                    this.mAlertView.show();
                } catch (Exception ex) {
                    Log.e("bfgNotificationUI", "", ex);
                    this.mAlertView = null;
                    return;
                }

                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGRATING_NOTIFICATION_ALERT_UI_OPENED", null), 0L);
                // The matching resumeApp comes from onDismiss, however the dialog closes, so the
                // pause count stays balanced.
                bfgManager.pauseApp();
            }

        }
    }

    /**
     * Index 0 is the "no" answer, and any other index follows the other-button link: "internal"
     * links open in the in-app web browser, and other links set the session end event and go out
     * to the URL. Every path then records the show time and posts the closed notification.
     */
    private void alertView(DialogInterface alertView, int buttonIndex) {
        Hashtable eventParams = null;
        switch (buttonIndex) {
            case 0:
                eventParams = new Hashtable();
                eventParams.put("button", "no");
                break;
            default:
                String strLink = this.mAlertData.getOtherButtonLink();
                String strLinkType = this.mAlertData.getOtherButtonLinkType();
                if (strLink != null) {
                    if (strLinkType.compareToIgnoreCase("internal") == 0) {
                        bfgManager.sharedInstance().showWebBrowser(strLink);
                    } else {
                        bfgManager.sharedInstance().setSessionEndEvent("notification");
                        bfgManager.sharedInstance().navigateToURL(strLink);
                    }
                }
        }

        // Remember when this notification was shown
        this.mAlertView = null;
        // Clearing mAlertView above lets the onDismiss that follows a button click skip this
        // method.
        Hashtable notificationsShown = bfgUtils.getPasteboardItem("notificationsshown.pb");
        String notificationMsgId = Integer.toString(this.mAlertData.getMessageId());
        Object pasteboardItem = notificationsShown.get(notificationMsgId);
        Hashtable theNotificationShown = new Hashtable();
        if (pasteboardItem != null && pasteboardItem instanceof Hashtable) {
            // Cloning the existing record keeps the time stored under the other bundle key, so a
            // message can hold both an app key entry and a show-once entry.
            theNotificationShown = (Hashtable) ((Hashtable) pasteboardItem).clone();
        }

        boolean showOnce = this.mAlertData.getShowOnce() > 0;
        // The time of showing is stored and later compared with the start date; it lies inside
        // the window, so it is never before the start.
        String shownTime = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        theNotificationShown.put(this.getBundleKey(showOnce), shownTime);
        // The message's old record is removed and replaced by the updated copy before the table is
        // written back.
        notificationsShown.remove(notificationMsgId.toString());
        notificationsShown.put(notificationMsgId, theNotificationShown);
        bfgUtils.setPasteboardItem("notificationsshown.pb", notificationsShown);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGRATING_NOTIFICATION_ALERT_UI_CLOSED", null), 0L);
    }

    public void onDismiss(DialogInterface dialog) {
        // A dialog still tracked was dismissed without a button (a button's click already cleared
        // mAlertView); either way the shown dialog resumes the app once.
        if (this.mAlertView != null && this.mAlertView == dialog) {
            this.alertView(dialog, 0);
        }
        bfgManager.resumeApp();

    }

    /**
     * Keeps one entry per message id. The first entry seen is kept unless a later one matches the
     * preferred language, and then the later one replaces it. Example: id 7 in en then fr with fr
     * preferred gives fr; with de preferred, en stays. Returns null when the setting is absent and
     * an empty list when the list is empty.
     */
    private List<bfgStartupNotificationParams> getLocalizedNotificationsSet() {
        List notificationsList = (List) bfgSettings.get("notification");
        HashMap filteredNotificationsSet = new HashMap();
        ArrayList notificationParams;
        if (notificationsList != null) {
            Iterator paramIterator = notificationsList.iterator();

            // One entry per message id, preferring the user's language
            while (paramIterator.hasNext()) {
                bfgStartupNotificationParams param = (bfgStartupNotificationParams) paramIterator.next();
                int messageId = param.getMessageId();
                if (!filteredNotificationsSet.containsKey(Integer.valueOf(messageId))) {
                    filteredNotificationsSet.put(Integer.valueOf(messageId), param);
                } else if (param.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage())) {
                    filteredNotificationsSet.put(Integer.valueOf(messageId), param);
                }
            }

            // HashMap values have no set order, so the caller's "first eligible" entry follows
            // hash order, not settings order.
            notificationParams = new ArrayList(filteredNotificationsSet.values());
        } else {
            notificationParams = null;
        }

        return notificationParams;
    }
}
