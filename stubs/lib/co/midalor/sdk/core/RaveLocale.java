// Stand-in for the sign-in service SDK: the locale of the device.
package co.midalor.sdk.core;

import android.content.Context;

public class RaveLocale {
    private final Context mContext;

    public RaveLocale(Context context) {
        mContext = context;
    }

    /** The country of the device's first locale, lower case (e.g. "us"). */
    public String getRegion() {
        return mContext.getResources().getConfiguration().getLocales().get(0).getCountry().toLowerCase();
    }
}
