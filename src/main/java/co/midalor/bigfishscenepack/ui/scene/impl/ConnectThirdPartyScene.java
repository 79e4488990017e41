/*
 * Connect variant of the third-party login scene: its BigFish action asks the authentication
 * manager to connect to "BigFish", and it keeps the back button unhandled and hidden.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

public class ConnectThirdPartyScene extends LoginThirdPartyScene {
    public ConnectThirdPartyScene(Activity activity) {
        super(activity);
    }

    @Override
    protected void loginWithBigFish() {
        MidaLor.authenticationManager.connectTo("BigFish", new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {

            }
        });
    }

    @Override
    protected String getSceneName() {
        // Overrides the inherited ThirdPartyLogin name so this scene is identified separately.
        return "ConnectThirdParty";
    }

    @Override
    protected void addOnTapListeners() {
        super.addOnTapListeners();

        //disable handling back button
        addOnTapListener("handleBack", null);
    }

    @Override
    public void onSceneViewCreated(final ViewGroup baseSceneView) {
        // The parent sets up the view first; the null check skips hiding when no back button view
        // exists.
        super.onSceneViewCreated(baseSceneView);

        //hide back button
        if (mBackButtonView != null) {
            mBackButtonView.setVisibility(View.GONE);
        }
    }
}
