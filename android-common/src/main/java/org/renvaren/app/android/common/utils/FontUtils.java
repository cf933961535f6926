package org.renvaren.app.android.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Font helpers.
 */
public class FontUtils {

    /**
     * The typeface of a font file in the assets, or null if it is missing or cannot be read.
     */
    public static Typeface loadTypefaceFromAssets(Context context, String assetsFilename) {
        Typeface result = null;
        try {
            result = Typeface.createFromAsset(context.getAssets(), assetsFilename);
        } catch (RuntimeException e) {
            Log.e("AB-Fonts", "Could not load font from assets: " + assetsFilename);
        }
        return result;
    }
}
