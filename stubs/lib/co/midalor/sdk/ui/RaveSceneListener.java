// Stand-in for the sign-in service SDK: hears a scene complete.
package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

public interface RaveSceneListener {
    void onSceneComplete(boolean canceled, RaveException error);
}
