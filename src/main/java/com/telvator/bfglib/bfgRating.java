/*
 * Counts significant events in the settings and, at the threshold, shows a three-button rating
 * dialog. Rating or declining sets "rating_done", which stops both the prompt and the main menu
 * rate button. Setting "ratings_prompt" to anything but 1 also turns the prompt off, as does
 * disableRatingsPrompt.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The rating prompt and the main menu's rate and feedback buttons. The prompt, when enabled, shows
 * after every "ratings_prompt_events" (default 3) significant events, until the user has rated
 * (opened "rating_url") or declined; the rate button is offered until then too.
 */
public class bfgRating {

    private static bfgRating sInstance = null;
    /**
     * Held only in memory: enable or disable lasts until destroy, and each new instance reads
     * "ratings_prompt" again.
     */
    private boolean mPromptEnabled;

    private bfgRating() {
        mPromptEnabled = bfgSettings.getInteger("ratings_prompt", 1) == 1;
    }

    public static void initialize() {
        sharedInstance();
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public static synchronized bfgRating sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgRating();
        }
        return sInstance;
    }

    public void enableRatingsPrompt() {
        mPromptEnabled = true;
    }

    public void disableRatingsPrompt() {
        mPromptEnabled = false;
    }

    public void userDidSignificantEvent(Activity activity) {
        // While the prompt is off, once the user has rated, or when there is no rating URL, the
        // counter is not advanced.
        if (!mPromptEnabled || !canShowMainMenuRateButton()) {
            return;
        }
        // The count persists across launches. With the default threshold 3, the stored count goes
        // 0, 1, 2; the third event shows the prompt and stores 0.
        int events = bfgSettings.getInteger("rating_significant_events", 0) + 1;
        if (events >= bfgSettings.getInteger("ratings_prompt_events", 3)) {
            events = 0;
            showPrompt(activity);
        }
        bfgSettings.set("rating_significant_events", events);
        bfgSettings.write();
    }

    private void showPrompt(Activity activity) {
        // "Later" only closes the dialog, and the counter is already reset, so the prompt returns
        // after the next full round of events.
        new AlertDialog.Builder(activity)
                .setTitle(bfgUtils.getStringFromRes("bfg_rating_title"))
                .setMessage(bfgUtils.getStringFromRes("bfg_rating_message"))
                .setPositiveButton(bfgUtils.getStringFromRes("bfg_rating_rate"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mainMenuRateApp();
                    }
                })
                .setNeutralButton(bfgUtils.getStringFromRes("bfg_rating_later"), null)
                .setNegativeButton(bfgUtils.getStringFromRes("bfg_rating_no_thanks"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setRated();
                    }
                })
                .show();
    }

    /** Opens the store's rating page; once it opened the user counts as having rated. */
    public void mainMenuRateApp() {
        String url = bfgSettings.getString("rating_url", null);
        // The user counts as rated only if navigation succeeded; a missing URL or a failed
        // navigation leaves the user unrated.
        if (url != null && bfgManager.sharedInstance().navigateToURL(url)) {
            setRated();
        }
    }

    /** Feedback goes to the support page. */
    public void mainMenuGiveFeedback(Activity activity) {
        bfgManager.sharedInstance().showSupport();
    }

    public boolean canShowMainMenuRateButton() {
        return bfgSettings.get("rating_url") != null && !bfgSettings.getBoolean("rating_done", false);
    }

    private void setRated() {
        bfgSettings.set("rating_done", true);
        bfgSettings.write();
    }
}
