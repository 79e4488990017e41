// Stand-in for the sign-in service SDK: connects or disconnects a friends source (a connect plugin).
package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

public class RaveConnectFriendsController {
    private final String mPluginKey;
    private RaveCompletionListener mCallback;
    private boolean mReady;

    public RaveConnectFriendsController(String pluginKey) {
        mPluginKey = pluginKey;
    }

    public void setCallback(RaveCompletionListener callback) {
        mCallback = callback;
    }

    public boolean isReady() {
        return mReady;
    }

    /** Connects through the plugin, or disconnects when connected; then tells done and the callback. */
    public void toggle(final Runnable done) {
        if (mReady) {
            mReady = false;
            done.run();
            return;
        }
        MidaLor.connectTo(mPluginKey, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                mReady = exception == null;
                done.run();
                if (mCallback != null) {
                    mCallback.onComplete(exception);
                }
            }
        });
    }
}
