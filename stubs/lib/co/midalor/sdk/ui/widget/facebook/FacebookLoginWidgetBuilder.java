// Stand-in for the sign-in service SDK's Facebook sign-in button: a tap logs in through the "Facebook" plugin (none is registered here).
package co.midalor.sdk.ui.widget.facebook;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

public class FacebookLoginWidgetBuilder extends LoginWidgetBuilder {
    public FacebookLoginWidgetBuilder() {
        super("Facebook");
    }
}
