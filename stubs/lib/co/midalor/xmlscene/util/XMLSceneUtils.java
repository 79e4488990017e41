// Stand-in for the sign-in service SDK's scene utilities: finds a view by the id it has in the scene XML.
package co.midalor.xmlscene.util;

import android.view.View;

public class XMLSceneUtils {
    /** The scene base tags each view with its XML id; null when there is none under root. */
    public static View findXMLViewById(View root, String xmlId) {
        return root == null ? null : root.findViewWithTag(xmlId);
    }
}
