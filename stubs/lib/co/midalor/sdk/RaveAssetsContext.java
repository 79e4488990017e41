// Stand-in for the sign-in service SDK: images read from the app's assets.
package co.midalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class RaveAssetsContext {
    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    public static RaveAssetsContext getInstance() {
        return sInstance;
    }

    /** The decoded asset, or null when it can't be read. */
    public Bitmap getImage(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
