// Stand-in for the sign-in service SDK: a widget built from a <widget> element of a scene XML.
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import co.midalor.sdk.ui.xmlscene.XMLScene;

public abstract class XMLWidget {
    private final BuildingResult mResult = new BuildingResult();

    public static class BuildingResult {
        public View view;
    }

    /** The widget's view; the element's children are added to it when it is a ViewGroup. */
    public View createView(Context context) {
        return new LinearLayout(context);
    }

    /** Called once the widget's view and its children are built. */
    public void onBuilt(XMLScene scene, View view) {
        mResult.view = view;
    }

    public BuildingResult getBuildingResultResult() {
        return mResult;
    }
}
