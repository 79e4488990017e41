/*
 * Concrete singleton behind bfgRave.sharedInstance, adding access to the SDK's volatile and
 * third-party ids and a queue of callers waiting for a rave id. A waiting listener is answered at
 * once when an id is known; otherwise it is held until the initialization callback or a later
 * login status change finds one.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

public class bfgRaveInternal extends bfgRave {
    /**
     * Holds the same object as bfgRave.sInstance once bfgRave.sharedInstance has run; calling only
     * this class's sharedInstance does not start the SDK.
     */
    private static bfgRaveInternal sInstance = null;

    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";
    /**
     * The same name that bfgRave posts when a new id is cached.
     */
    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";

    private bfgRaveInternal() {
    }

    public static synchronized bfgRaveInternal sharedInstance() {
        if(sInstance == null) {
            sInstance = new bfgRaveInternal();
        }

        return sInstance;
    }

    /**
     * Returns the SDK's volatile id, or null when the SDK throws. While the SDK is uninitialized
     * and nothing is recorded yet, the value is stored; a stored null lets a later call try again.
     */
    public String raveId() {
        String volatile_id = null;
        try {
            volatile_id = MidaLor.getVolatileRaveId();
        } catch (RuntimeException e) {
            bfgLog.e(TAG, "Got a run time exception getting the volatile Rave Id", e);
        }

        if (!MidaLor.isInitialized() && mVolatileRaveId == null) {
            mVolatileRaveId = volatile_id;
        }

        return volatile_id;
    }

    /**
     * Returns null until initialization succeeds or while there is no current user.
     */
    public String hmid() {
        String result = null;
        if (bfgRave.sharedInstance().isRaveInitialized() && MidaLor.getCurrentUser() != null)
            result = MidaLor.getCurrentUser().getThirdPartyId();
        return result;
    }

    public String getVolatileRaveId() {
        return mVolatileRaveId;
    }

    public void clearVolatileId() {
        mVolatileRaveId = null;
    }

    public boolean showingRaveModal() {
        return mShowingSignIn || mShowingProfile;
    }

    /**
     * Null listeners are ignored.
     */
    public void waitForRaveId(RaveIdListener listener) {
        if (listener != null) {
            String rave_id = bfgRave.sharedInstance().currentRaveId();
            if (rave_id != null) {
                listener.onComplete(rave_id);
            } else {
                mRaveIdListeners.add(listener);
            }
        }
    }

    /**
     * When no id is available yet, the listeners stay queued for the next call.
     */
    protected void removeWaitingListenersOnComplete() {
        String rave_id = bfgRave.sharedInstance().currentRaveId();
        if (rave_id != null) {
            for (RaveIdListener listener : mRaveIdListeners) {
                listener.onComplete(rave_id);
            }
            mRaveIdListeners.clear();
        }
    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatus status, RaveException e) {
        // The superclass runs first, so the cache and delegate are updated before the waiting
        // listeners are answered.
        super.onLoginStatusChanged(status, e);
        removeWaitingListenersOnComplete();
    }

    public interface RaveIdListener {
        void onComplete(final String rave_id);
    }

    private List<RaveIdListener> mRaveIdListeners = new ArrayList<RaveIdListener>();
    protected String mVolatileRaveId = null;

    /**
     * Log tag for this class; bfgRave's TAG is private to it.
     */
    private static final String TAG = "bfgRaveInternal";
}
