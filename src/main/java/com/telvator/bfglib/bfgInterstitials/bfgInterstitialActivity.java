/*
 * Shows a dimmed, full-screen interstitial. A spinner sits in the middle until presentWithScenario
 * delivers a scenario. The scenario's overlays are then stacked in the root layout, and only one
 * is visible at a time. Each overlay holds an image sized to the image's aspect ratio inside
 * gutter guidelines, with transparent buttons over its hotspot regions. A hotspot tap looks up its
 * transition and reports the matching action to the Manager held in the weak reference; back
 * presses and taps outside the image report a dismissal instead. onCreate attaches the activity to
 * bfgInterstitialManager and onDestroy detaches it, and configuration changes switch each overlay
 * between its portrait and landscape child.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgInterstitialActivity extends bfgActivity {
    protected static final String TAG = "bfgInterstitialActivity";
    // Set once paused; the interstitial is closed instead of being resumed.
    private boolean mKillOnResume;

    /**
     * Every user action goes to this callback. Because it is held weakly, the activity alone does
     * not keep the manager reachable. If it is still null when a scenario is presented, the
     * activity finishes instead of laying out.
     */
    public WeakReference<Manager> manager;
    private bfgInterstitialScenarioParam mScenarioParam;
    /**
     * Keyed by transition id and built from the scenario in layoutWithScenario, so it is null
     * until then. Hotspot clicks resolve their transitionId here at click time.
     */
    private Map<String, bfgInterstitialTransitionParam> mTransitionMap;
    /**
     * Keyed by overlay id so a transition's toOverlayId can be turned into the overlay to show.
     */
    private Map<String, bfgInterstitialOverlayParam> mOverlayMap;
    private ConstraintLayout mRootLayout;
    private ProgressBar mSpinner;

    /**
     * The counter behind getUniqueViewId. It starts at 0, so the first id handed out is 1.
     * Spinner, gutter button, guidelines, images and hotspot buttons all draw from this one
     * counter, so constraints can refer to any of them without clashes.
     */
    private int mViewId = 0;
    /**
     * ARGB black with alpha 0x55 (85 of 255), about one third opaque, so the app behind shows
     * through dimmed.
     */
    private static final int OVERLAY_BACKGROUND_COLOR = 0x55000000;
    /**
     * Maps each overlay id to its built layout, and showOverlay and updateLayoutOrientations walk
     * it. A repeated overlay id replaces the earlier entry, while both views stay in the root
     * layout.
     */
    private Map<String, OverlayLayout> mOverlayLayoutMap = new HashMap<String, OverlayLayout>();

    /**
     * Constraining the spinner to the parent on all four sides centres it. The manager is only
     * attached after the content view is set, so any later presentation has a root layout and
     * spinner to work with.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootLayout = new ConstraintLayout(this);
        ConstraintLayout.LayoutParams rootLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        mRootLayout.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);

        mSpinner = new ProgressBar(this);
        mSpinner.setId(getUniqueViewId());
        mSpinner.setIndeterminate(true);
        ConstraintLayout.LayoutParams spinnerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.validate();
        mSpinner.setLayoutParams(spinnerParams);

        mRootLayout.addView(mSpinner);

        setContentView(mRootLayout, rootLayoutParams);
        bfgInterstitialManager.attachPresentingActivity(this);
    }

    /**
     * The first resume after creation sees false and carries on. Any resume after a pause, for
     * example on returning from an opened URL or store page, finishes the interstitial.
     */
    public void onResume() {
        super.onResume();
        if (mKillOnResume) {
            finish();
        }
    }

    public void onPause() {
        super.onPause();
        mKillOnResume = true;
    }

    public void onDestroy() {
        super.onDestroy();
        bfgInterstitialManager.detachPresentingActivity(this);
    }

    /**
     * super is not called, so back does not finish the activity directly. Dismissal is left to the
     * manager, with no tracking params.
     */
    public void onBackPressed() {
        manager.get().didRequestDismissal(this, null);
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles;
     * otherwise the activity is recreated. Only visibility is switched here, because both
     * orientation layouts were already built.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutOrientations(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Callbacks the activity makes on user actions. Each one passes the activity as caller, so the
     * manager can end or act on that presentation.
     */
    public interface Manager {
        void didRequestPurchase(bfgInterstitialActivity caller, String sku, bfgInterstitialTrackingParams params);
        void didRequestPayloadDelivery(bfgInterstitialActivity caller, String payload);
        void failedToDeliverPayload(bfgInterstitialActivity caller);
        void didRequestDismissal(bfgInterstitialActivity caller, bfgInterstitialTrackingParams params);

        void didRequestOpenDeepLink(bfgInterstitialActivity caller, String url, final bfgInterstitialTrackingParams params);
        void didRequestOpenAppStore(bfgInterstitialActivity caller, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenExternalURL(bfgInterstitialActivity caller, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenInternalURL(bfgInterstitialActivity caller, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenReferralURL(bfgInterstitialActivity caller, String url, bfgInterstitialTrackingParams params);
        void didRequestOpenSurvey(bfgInterstitialActivity caller, String url, bfgInterstitialTrackingParams params);
        void didTriggerOverlay(bfgInterstitialActivity caller, bfgInterstitialTrackingParams params);
        void didShowOverlay(bfgInterstitialActivity caller, bfgInterstitialTrackingParams params);
        void willPerformTransition(bfgInterstitialActivity caller, bfgInterstitialTransitionParam transition);
    }

    /**
     * May be called from any thread; the work is posted to the UI thread because it touches views.
     * A null scenario or an unset manager finishes the activity rather than leaving the spinner
     * up.
     */
    public void presentWithScenario(final bfgInterstitialScenarioParam scenario) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scenario == null || manager == null) {
                    finish();
                } else {
                    layoutWithScenario(scenario);
                }
            }
        });
    }

    /**
     * Posted to the UI thread like presentWithScenario, so a caller on any thread can close the
     * interstitial.
     */
    public void endPresentation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Replaces the spinner with the scenario's layout, then makes the start transition. It reports
     * that transition as tracked and shows its target overlay, which also sends a didShowOverlay.
     */
    private void layoutWithScenario(bfgInterstitialScenarioParam scenarioParam) {
        mSpinner.setVisibility(View.GONE);
        mScenarioParam = scenarioParam;
        mTransitionMap = mScenarioParam.transitionMap();
        mOverlayMap = mScenarioParam.overlayMap();

        // gutterPercent is a percentage of the screen. For example, 10 becomes 0.1, placing
        // guidelines at 10% and 90% of each axis. A missing value gives 0, so the image can reach
        // the edges.
        float gutter = 0;
        if (mScenarioParam.clientProperties != null && mScenarioParam.clientProperties.gutterPercent != null) {
            gutter = (float) mScenarioParam.clientProperties.gutterPercent / 100.0f;
        }

        // This full-screen transparent button is added before the overlays, so it sits beneath
        // them. Taps that no overlay consumes, meaning those outside the clickable image area,
        // land here and request dismissal.
        Button gutterButton = new Button(this);
        gutterButton.setId(getUniqueViewId());
        gutterButton.setBackgroundColor(Color.TRANSPARENT);
        gutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button was created with this activity as its context, so the cast gives back
                // the presenting activity.
                bfgInterstitialActivity caller = (bfgInterstitialActivity) v.getContext();
                manager.get().didRequestDismissal(caller, null);
            }
        });
        ConstraintLayout.LayoutParams gutterButtonParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        gutterButtonParams.validate();
        gutterButton.setLayoutParams(gutterButtonParams);
        mRootLayout.addView(gutterButton);

        // All overlays are built up front and start hidden. Switching overlays later only changes
        // visibility and does not rebuild views or reload images.
        for (bfgInterstitialOverlayParam overlay : mScenarioParam.overlays) {
            OverlayLayout overlayLayout = new OverlayLayout(this, overlay, gutter);
            mRootLayout.addView(overlayLayout);
            overlayLayout.setVisibility(View.GONE);
            mOverlayLayoutMap.put(overlay.id, overlayLayout);
        }

        // Applies the current orientation once after building. Later changes arrive through
        // onConfigurationChanged.
        updateLayoutOrientations(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        bfgInterstitialTransitionParam transition = mScenarioParam.startTransition();
        handleWillPerformTransition(transition);

        bfgInterstitialOverlayParam overlay = mOverlayMap.get(transition.toOverlayId);
        showOverlay(overlay, true);
    }

    /**
     * Only the orientation children are toggled; which overlay is visible is handled by
     * showOverlay. When an overlay has a single asset, both fields point to the same view, which
     * is simply kept visible.
     */
    private void updateLayoutOrientations(boolean portrait) {
        for(Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            OverlayLayout overlayLayout = entry.getValue();
            if (overlayLayout.mPortrait == overlayLayout.mLandscape) {
                overlayLayout.mPortrait.setVisibility(View.VISIBLE);
            } else {
                overlayLayout.mPortrait.setVisibility(portrait ? View.VISIBLE : View.GONE);
                overlayLayout.mLandscape.setVisibility(portrait ? View.GONE : View.VISIBLE);
            }
        }
    }

    private int getUniqueViewId() {
        // Pre-increment, so ids start at 1 and never repeat within this activity.
        return ++mViewId;
    }

    /**
     * Sends a payload only when the overlay has non-empty metadata and the transition
     * triggersPayload. The metadata is parsed as JSON and re-serialised, so the manager receives
     * JSONObject.toString() text. Text that fails to parse is logged and reported through
     * failedToDeliverPayload instead, and nothing is delivered.
     */
    private void handleMetaDataForTransition(bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition) {
        if (overlay.metadata != null && overlay.metadata.length() != 0 && transition.triggersPayload()) {
            JSONObject payload = null;
            try {
                payload = new JSONObject(overlay.metadata);
            } catch (JSONException e) {
                bfgLog.e(TAG, "Failed to parse payload for " + mScenarioParam.id + " due to " + e.getMessage());
                manager.get().failedToDeliverPayload(this);
                return;
            }
            manager.get().didRequestPayloadDelivery(this, payload.toString());

        }
    }

    private void handleWillPerformTransition(bfgInterstitialTransitionParam transition) {
        if (transition.isTracked()) {
            manager.get().willPerformTransition(this, transition);
        }
    }

    /**
     * Order on every click: the tracked-transition callback, then any payload, then the action for
     * the transition type. Unknown types fall to default, so only the first two steps happen. The
     * tracking params mark a click and carry the immutable overlay and transition ids.
     */
    private void handleHotspotClick(bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition) {
        handleWillPerformTransition(transition);
        handleMetaDataForTransition(overlay, transition);
        bfgInterstitialTrackingParams params = new bfgInterstitialTrackingParams(mScenarioParam.id);
        params.clicked = 1;
        params.overlayId = overlay.immutableId;
        params.hotspotTransitionId = transition.immutableId;
        // The app store name must equal "Google" exactly to pick the play variant of a SKU or URL;
        // any other name picks the amazon variant.
        boolean isGoogle = bfgPurchase.sharedInstance().getAppstoreName().equals("Google");

        switch(transition.type) {
            case "HARD_CLOSE":
                // Passes null rather than the click params built above, like the back press and
                // gutter tap.
                manager.get().didRequestDismissal(this, null);
                break;
            case "TRIGGER_OVERLAY":
                // The trigger is reported before switching. showOverlay then also reports
                // didShowOverlay for the new overlay, so one tap produces both callbacks.
                manager.get().didTriggerOverlay(this, params);
                showOverlay(mOverlayMap.get(transition.toOverlayId), true);
                break;
            case "TRIGGER_PURCHASE":
                manager.get().didRequestPurchase(this, isGoogle ? transition.sku.play : transition.sku.amazon, params);
                break;
            case "OPEN_INTERNAL_URL":
                manager.get().didRequestOpenInternalURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            case "OPEN_EXTERNAL_URL":
                manager.get().didRequestOpenExternalURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            case "OPEN_DEEPLINK":
                manager.get().didRequestOpenDeepLink(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            case "OPEN_SURVEY":
                manager.get().didRequestOpenSurvey(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            case "OPEN_APPSTORE":
                manager.get().didRequestOpenAppStore(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            case "OPEN_REFERRAL_URL":
                manager.get().didRequestOpenReferralURL(this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, params);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the layout whose key equals overlay.id and hides every other one. When tracked, one
     * didShowOverlay is sent for the matching entry, with shown set to 1.
     */
    private void showOverlay(bfgInterstitialOverlayParam overlay, boolean tracked) {
        for(Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
            entry.getValue().setVisibility(entry.getKey().equals(overlay.id) ? View.VISIBLE : View.GONE);
            if (tracked && entry.getKey().equals(overlay.id)) {
                bfgInterstitialTrackingParams params = new bfgInterstitialTrackingParams(mScenarioParam.id);
                params.shown = 1;
                params.overlayId = overlay.immutableId;
                manager.get().didShowOverlay(this, params);
            }
        }
    }

    /**
     * A full-size layer for one overlay. Four gutter guidelines frame up to two orientation
     * layouts, one for each asset present. The activity reads mPortrait and mLandscape to switch
     * orientation.
     */
    private class OverlayLayout extends ConstraintLayout {
        
        private Guideline mGutterTopGuide;
        private Guideline mGutterBottomGuide;
        private Guideline mGutterLeftGuide;
        private Guideline mGutterRightGuide;
        
        public ConstraintLayout mPortrait;
        public ConstraintLayout mLandscape;

        public OverlayLayout(Activity activity, bfgInterstitialOverlayParam overlayParam, float gutter) {
            super(activity);
            ConstraintLayout.LayoutParams overlayLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            setupGutters(gutter);

            // The landscape layout is added before the portrait one, so portrait draws on top when
            // both are present. Visibility decides which one is seen.
            if (overlayParam.assets.HDL != null) {
                mLandscape = layoutForOrientation(false, overlayParam);
                addView(mLandscape);
            }

            if (overlayParam.assets.HDP != null) {
                mPortrait = layoutForOrientation(true, overlayParam);
                addView(mPortrait);
            }

            // With only one orientation asset, both fields alias the same layout, so
            // updateLayoutOrientations shows it whatever the orientation.
            if (mPortrait != null && mLandscape == null) {
                mLandscape = mPortrait;
            }

            if (mPortrait == null && mLandscape != null) {
                mPortrait = mLandscape;
            }

            overlayLayoutParams.validate();
            setLayoutParams(overlayLayoutParams);
        }

        /**
         * Places horizontal guides at gutter and 1 - gutter of the height, and vertical guides at
         * the same fractions of the width. For example, 0.05 gives 5% and 95%. Each guide has size
         * 0 on the axis it marks and matches the parent on the other.
         */
        private void setupGutters(float gutter) {
            mGutterTopGuide = new Guideline(getContext());
            mGutterTopGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams gutterTopParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            gutterTopParams.guidePercent = gutter;
            gutterTopParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            gutterTopParams.validate();
            mGutterTopGuide.setLayoutParams(gutterTopParams);
            addView(mGutterTopGuide);

            mGutterBottomGuide = new Guideline(getContext());
            mGutterBottomGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams gutterBottomParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            gutterBottomParams.guidePercent = 1.0f - gutter;
            gutterBottomParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            gutterBottomParams.validate();
            mGutterBottomGuide.setLayoutParams(gutterBottomParams);
            addView(mGutterBottomGuide);

            mGutterLeftGuide = new Guideline(getContext());
            mGutterLeftGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams gutterLeftParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            gutterLeftParams.guidePercent = gutter;
            gutterLeftParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            gutterLeftParams.validate();
            mGutterLeftGuide.setLayoutParams(gutterLeftParams);
            addView(mGutterLeftGuide);

            mGutterRightGuide = new Guideline(getContext());
            mGutterRightGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams gutterRightParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            gutterRightParams.guidePercent = 1.0f - gutter;
            gutterRightParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            gutterRightParams.validate();
            mGutterRightGuide.setLayoutParams(gutterRightParams);
            addView(mGutterRightGuide);
        }

        /**
         * Builds one orientation's image plus hotspots. The 0×0 size combined with the four gutter
         * constraints means match constraints, and dimensionRatio keeps the image's width:height
         * inside the gutter box. For example, an 800×600 bitmap gives the ratio "1.3333334", so a
         * box 1000 wide and 1200 tall yields a 1000×750 layout.
         */
        private ConstraintLayout layoutForOrientation(boolean portrait, final bfgInterstitialOverlayParam overlayParam) {
            ConstraintLayout layout = new ConstraintLayout(getContext());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);

            // Prefers the asset for the requested orientation. If that asset or its URL is
            // missing, it falls back to HDP and then HDL.
            String imageURL = null;
            if (portrait && overlayParam.assets.HDP != null) {
                imageURL = overlayParam.assets.HDP.backgroundImageURL;
            } else if (overlayParam.assets.HDL != null) {
                imageURL = overlayParam.assets.HDL.backgroundImageURL;
            }

            if (imageURL == null) {
                if (overlayParam.assets.HDP != null) {
                    imageURL = overlayParam.assets.HDP.backgroundImageURL;
                } else {
                    imageURL = overlayParam.assets.HDL.backgroundImageURL;
                }
            }

            // Width and height are kept as floats so the ratio and the hotspot fractions below use
            // float division.
            Bitmap image = mScenarioParam.getImage(imageURL);
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();
            layoutParams.dimensionRatio = String.valueOf(imageWidth / imageHeight);
            layoutParams.topToTop = mGutterTopGuide.getId();
            layoutParams.bottomToBottom = mGutterBottomGuide.getId();
            layoutParams.leftToLeft = mGutterLeftGuide.getId();
            layoutParams.rightToRight = mGutterRightGuide.getId();

            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(image);
            imageView.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams imageLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.validate();
            imageView.setLayoutParams(imageLayoutParams);
            layout.addView(imageView);

            // Hotspot buttons are added after the image, so they draw above it and receive touches
            // first.
            for (bfgInterstitialHotspotParam hotspot : overlayParam.hotspots) {
                addHotspotToOverlay(layout, overlayParam, hotspot, imageWidth, imageHeight, portrait);
            }

            layoutParams.validate();
            layout.setLayoutParams(layoutParams);
            // A clickable layout consumes taps on the image that miss every hotspot. They do not
            // reach the gutter button behind, so only taps outside the image dismiss.
            layout.setClickable(true);

            return layout;
        }

        /**
         * Hitbox coordinates are in image pixels for the chosen orientation. Dividing by the image
         * size turns them into guideline fractions that scale with the layout. For example, x1 =
         * 100 and x2 = 300 on an 800-wide image give 0.125 and 0.375.
         */
        private void addHotspotToOverlay(ConstraintLayout layout, final bfgInterstitialOverlayParam overlay, final bfgInterstitialHotspotParam hotspot, float overlayWidth, float overlayHeight, boolean portrait) {
            bfgInterstitialHitboxParam hitboxParam;
            if (portrait) {
                hitboxParam = hotspot.frames.HDP;
            } else {
                hitboxParam = hotspot.frames.HDL;
            }

            Guideline hotspotTopGuide = new Guideline(getContext());
            hotspotTopGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams topGuideParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            topGuideParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            topGuideParams.guidePercent = hitboxParam.y1 / overlayHeight;
            topGuideParams.validate();
            hotspotTopGuide.setLayoutParams(topGuideParams);
            layout.addView(hotspotTopGuide);

            Guideline hotspotBottomGuide = new Guideline(getContext());
            hotspotBottomGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams bottomGuideParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            bottomGuideParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
            bottomGuideParams.guidePercent = hitboxParam.y2 / overlayHeight;
            bottomGuideParams.validate();
            hotspotBottomGuide.setLayoutParams(bottomGuideParams);
            layout.addView(hotspotBottomGuide);

            Guideline hotspotLeftGuide = new Guideline(getContext());
            hotspotLeftGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams leftGuideParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            leftGuideParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            leftGuideParams.guidePercent = hitboxParam.x1 / overlayWidth;
            leftGuideParams.validate();
            hotspotLeftGuide.setLayoutParams(leftGuideParams);
            layout.addView(hotspotLeftGuide);

            Guideline hotspotRightGuide = new Guideline(getContext());
            hotspotRightGuide.setId(getUniqueViewId());
            ConstraintLayout.LayoutParams rightGuideParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT);
            rightGuideParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
            rightGuideParams.guidePercent = hitboxParam.x2 / overlayWidth;
            rightGuideParams.validate();
            hotspotRightGuide.setLayoutParams(rightGuideParams);
            layout.addView(hotspotRightGuide);

            Button btn = new Button(getContext());
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up at click time in the activity's transition map. An unknown
                    // transitionId is logged, and the tap does nothing else.
                    bfgInterstitialTransitionParam transition = mTransitionMap.get(hotspot.transitionId);
                    if (transition == null) {
                        bfgLog.e(bfgInterstitialActivity.TAG, "No transition for id " + hotspot.transitionId);
                    } else {
                        handleHotspotClick(overlay, transition);
                    }
                }
            });
            btn.setBackgroundColor(Color.TRANSPARENT);
            btn.setId(getUniqueViewId());
            // Size 0×0, constrained to the four hotspot guides, so the button fills exactly the
            // hitbox rectangle.
            ConstraintLayout.LayoutParams btnLayoutParams = new ConstraintLayout.LayoutParams(0, 0);

            btnLayoutParams.topToTop = hotspotTopGuide.getId();
            btnLayoutParams.bottomToBottom = hotspotBottomGuide.getId();
            btnLayoutParams.leftToLeft = hotspotLeftGuide.getId();
            btnLayoutParams.rightToRight = hotspotRightGuide.getId();
            btnLayoutParams.validate();
            btn.setLayoutParams(btnLayoutParams);

            layout.addView(btn);
        }
    }
}
