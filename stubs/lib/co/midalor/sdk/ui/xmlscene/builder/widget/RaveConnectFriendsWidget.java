// Stand-in for the sign-in service SDK's connect-friends switch: toggles its controller and shows the state.
package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.XMLScene;

public class RaveConnectFriendsWidget extends XMLWidget {
    private RaveConnectFriendsController mController;
    private UIObserver mObserver;

    public interface UIObserver {
        void onWidgetToggle(boolean isReady);
    }

    public void init(XMLScene scene, RaveConnectFriendsController controller, UIObserver observer) {
        mController = controller;
        mObserver = observer;
        showState();
    }

    public void toggle() {
        mController.toggle(new Runnable() {
            @Override
            public void run() {
                showState();
            }
        });
    }

    private void showState() {
        if (mObserver != null) {
            mObserver.onWidgetToggle(mController.isReady());
        }
    }
}
