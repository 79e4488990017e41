// Stand-in for the kit host of the crash-report SDK: it keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Object> sKits = new ArrayList<Object>();
    private static Fabric sInstance = null;

    private Fabric() {
    }

    /** Starts the kits; a kit of a class already started replaces that one. */
    public static synchronized Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            for (int i = sKits.size() - 1; i >= 0; --i) {
                if (sKits.get(i).getClass() == kit.getClass()) {
                    sKits.remove(i);
                }
            }
            sKits.add(kit);
            Log.d("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }

    public static synchronized <T> T getKit(Class<T> type) {
        for (Object kit : sKits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
