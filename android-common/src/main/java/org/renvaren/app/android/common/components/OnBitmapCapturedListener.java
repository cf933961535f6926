package org.renvaren.app.android.common.components;

import android.graphics.Bitmap;

/**
 * Interface defining what happens when bitmap is captured.
 */
public interface OnBitmapCapturedListener {
    /**
     * Receives the bitmap that was captured.
     */
    void onBitmapCaptured(Bitmap bmp);
}
