/*
 * Third-party login scene on the standard login scene: it loads the same layout file, names itself
 * ThirdPartyLogin, and turns off back-button handling and display.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class LoginThirdPartyScene extends RaveLoginScene {
    public LoginThirdPartyScene(Activity activity) {
        super(activity);
    }

    @Override
    protected String getXmlResourceFileName() {
        //Reuse LoginScene.xml
        return "LoginScene.xml";
    }

    @Override
    protected String getSceneName() {
        return "ThirdPartyLogin";
    }

    @Override
    protected void addOnTapListeners() {
        // The null handleBack entry is added after the superclass's listeners.
        super.addOnTapListeners();

        //disable handling back button
        addOnTapListener("handleBack", null);
    }

    @Override
    public void onSceneViewCreated(final ViewGroup baseSceneView) {
        // The parent builds the view first; hiding is skipped when no back button view exists.
        super.onSceneViewCreated(baseSceneView);

        //hide back button
        if (mBackButtonView != null) {
            mBackButtonView.setVisibility(View.GONE);
        }
    }
}
