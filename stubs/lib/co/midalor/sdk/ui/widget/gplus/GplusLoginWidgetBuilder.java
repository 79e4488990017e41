// Stand-in for the sign-in service SDK's Google+ sign-in button: a tap logs in through the "Google+" plugin (none is registered here).
package co.midalor.sdk.ui.widget.gplus;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.xmlscene.XMLScene;
import co.midalor.sdk.ui.xmlscene.builder.widget.XMLWidget;

public class GplusLoginWidgetBuilder extends XMLWidget {
    private RaveCompletionListener mListener;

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
                MidaLor.loginWith("Google+", new RaveCompletionListener() {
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
