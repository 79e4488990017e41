// Stand-in for the sign-in service SDK's scene base: builds plain Android views from a scene XML asset and shows them over the activity.
package co.midalor.sdk.ui.xmlscene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.XMLWidget;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scene XML is a tree of elements LinearLayout, TextView, EditText, Button, ImageView and
 * widget, with the attributes id (found by findViewByXMLId), text, hint, src (an asset image),
 * orientation, visibility ("invisible" or "gone"), onTap (a name given to addOnTapListener) and,
 * on widget, type ("facebook-login", "gplus-login", "profile-picture", "connect-friends").
 */
public abstract class XMLScene {
    /** Shown scenes, the topmost last. */
    private static final List<XMLScene> sShown = new ArrayList<>();

    private final Activity mActivity;
    private final Map<String, View.OnClickListener> mTapListeners = new HashMap<>();
    private final Map<String, XMLWidget> mWidgets = new HashMap<>();
    private ViewGroup mRootView;
    private Dialog mDialog;
    private RaveSceneListener mListener;
    private boolean mResumed;
    private boolean mFinished;
    private boolean mCompleted;

    public XMLScene(Activity activity) {
        mActivity = activity;
    }

    protected abstract String getXmlResourceFileName();

    protected String getCSSResourceFileName() {
        return null;
    }

    /** Called each time the scene's views are built from the XML. */
    public void onSceneViewCreated(ViewGroup rootView) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onBackPressed() {
        finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Binds a tap name of the XML to a listener; a later call replaces it, null disables it. */
    public void addOnTapListener(String handlerName, View.OnClickListener listener) {
        mTapListeners.put(handlerName, listener);
    }

    public View findViewByXMLId(String xmlId) {
        return XMLSceneUtils.findXMLViewById(mRootView, xmlId);
    }

    public Object findWidgetById(String id, Class<?> widgetClass) {
        XMLWidget widget = mWidgets.get(id);
        return widgetClass.isInstance(widget) ? widget : null;
    }

    /** True when no other scene of the activity is shown beneath this one. */
    public boolean isRootScene() {
        for (XMLScene scene : sShown) {
            if (scene == this) {
                return true;
            }
            if (scene.mActivity == mActivity) {
                return false;
            }
        }
        return true;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    protected ViewGroup getSceneView() {
        return mRootView;
    }

    /** The app's string resource named key, or the key itself when there is none. */
    public CharSequence getLocalizedString(String key) {
        if (key != null && key.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            int id = mActivity.getResources().getIdentifier(key, "string", mActivity.getPackageName());
            if (id != 0) {
                return mActivity.getText(id);
            }
        }
        return key;
    }

    public void setListener(RaveSceneListener listener) {
        mListener = listener;
    }

    /** Tells the scene listener, once per showing. */
    public void callbackSceneComplete(boolean canceled) {
        if (!mCompleted) {
            mCompleted = true;
            if (mListener != null) {
                mListener.onSceneComplete(canceled, null);
            }
        }
    }

    public boolean isFinished() {
        return mFinished;
    }

    /** Builds the views, shows them full screen over the activity and resumes the scene. */
    public void show() {
        mRootView = (ViewGroup) inflate(getXmlResourceFileName());
        XMLScene beneath = top(mActivity);
        if (beneath != null) {
            beneath.pause();
        }
        mFinished = false;
        mCompleted = false;
        sShown.add(this);
        MidaLor.getManager().setCurrentActivity(mActivity);
        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                XMLScene.this.onBackPressed();
            }
        };
        mDialog.setContentView(mRootView);
        onSceneViewCreated(mRootView);
        mDialog.show();
        onStart();
        resume();
    }

    /** Closes the scene as canceled, unless it has completed already. */
    public void finish() {
        close(true);
    }

    protected void close(boolean canceled) {
        if (mFinished) {
            return;
        }
        mFinished = true;
        boolean wasTop = top(mActivity) == this;
        pause();
        onStop();
        if (mDialog != null) {
            mDialog.dismiss();
        }
        sShown.remove(this);
        onDestroy();
        callbackSceneComplete(canceled);
        XMLScene next = top(mActivity);
        if (wasTop && next != null) {
            next.resume();
        }
    }

    private void pause() {
        if (mResumed) {
            mResumed = false;
            onPause();
        }
    }

    private void resume() {
        if (!mResumed) {
            mResumed = true;
            onResume();
        }
    }

    private static XMLScene top(Activity activity) {
        for (int i = sShown.size() - 1; i >= 0; i--) {
            if (sShown.get(i).mActivity == activity) {
                return sShown.get(i);
            }
        }
        return null;
    }

    private View inflate(String fileName) {
        try (InputStream in = mActivity.getAssets().open(fileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            return build(parser);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalStateException("Can't build scene " + fileName, e);
        }
    }

    /** Builds the element the parser is on, with its children, and leaves the parser on its end tag. */
    private View build(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name = parser.getName();
        String id = parser.getAttributeValue(null, "id");
        XMLWidget widget = null;
        View view;
        switch (name) {
            case "LinearLayout": view = new LinearLayout(mActivity); break;
            case "TextView": view = new TextView(mActivity); break;
            case "EditText": view = new EditText(mActivity); break;
            case "Button": view = new Button(mActivity); break;
            case "ImageView": view = new ImageView(mActivity); break;
            case "widget":
                widget = newWidget(parser.getAttributeValue(null, "type"));
                view = widget.createView(mActivity);
                break;
            default: throw new XmlPullParserException("Unknown scene element " + name);
        }
        view.setTag(id);
        String text = parser.getAttributeValue(null, "text");
        if (text != null) {
            ((TextView) view).setText(text);
        }
        String hint = parser.getAttributeValue(null, "hint");
        if (hint != null) {
            ((TextView) view).setHint(hint);
        }
        String src = parser.getAttributeValue(null, "src");
        if (src != null) {
            ((ImageView) view).setImageBitmap(RaveAssetsContext.getInstance().getImage(mActivity, src));
        }
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation("horizontal".equals(parser.getAttributeValue(null, "orientation")) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        String visibility = parser.getAttributeValue(null, "visibility");
        if ("invisible".equals(visibility)) {
            view.setVisibility(View.INVISIBLE);
        } else if ("gone".equals(visibility)) {
            view.setVisibility(View.GONE);
        }
        final String tap = parser.getAttributeValue(null, "onTap");
        if (tap != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View.OnClickListener listener = mTapListeners.get(tap);
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            ((ViewGroup) view).addView(build(parser));
        }
        if (widget != null) {
            widget.onBuilt(this, view);
            mWidgets.put(id, widget);
        }
        return view;
    }

    private static XMLWidget newWidget(String type) throws XmlPullParserException {
        switch (String.valueOf(type)) {
            case "facebook-login": return new FacebookLoginWidgetBuilder();
            case "gplus-login": return new GplusLoginWidgetBuilder();
            case "profile-picture": return new EditProfilePictureWidget();
            case "connect-friends": return new RaveConnectFriendsWidget();
            default: throw new XmlPullParserException("Unknown scene widget " + type);
        }
    }
}
