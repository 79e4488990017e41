// Stand-in for the sign-in service SDK's Google+ sign-in button: a tap logs in through the "Google+" plugin (none is registered here).
package co.midalor.sdk.ui.widget.gplus;

import co.midalor.sdk.ui.widget.LoginWidgetBuilder;

public class GplusLoginWidgetBuilder extends LoginWidgetBuilder {
    public GplusLoginWidgetBuilder() {
        super("Google+");
    }
}
