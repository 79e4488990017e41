// Stand-in for the sign-in service SDK's third-party sign-in buttons: a tap logs in through the widget's plugin.
package co.midalor.sdk.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.xmlscene.XMLScene;
import co.midalor.sdk.ui.xmlscene.builder.widget.XMLWidget;

public abstract class LoginWidgetBuilder extends XMLWidget {
    private final String mPluginKey;
    private RaveCompletionListener mListener;

    protected LoginWidgetBuilder(String pluginKey) {
        mPluginKey = pluginKey;
    }

    public void setCompletionListener(RaveCompletionListener listener) {
        mListener = listener;
    }

    @Override
    public View createView(Context context) {
        return new Button(context);
    }

    @Override
    public void onBuilt(XMLScene scene, View view) {
        super.onBuilt(scene, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MidaLor.loginWith(mPluginKey, new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        if (mListener != null) {
                            mListener.onComplete(exception);
                        }
                    }
                });
            }
        });
    }
}
