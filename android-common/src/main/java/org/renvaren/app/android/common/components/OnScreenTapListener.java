package org.renvaren.app.android.common.components;

/**
 * Interface called when the user taps the screen.
 */

public interface OnScreenTapListener {
    /**
     * Single and double taps are reported separately.
     */
    void onScreenSingleTap();
    void onScreenDoubleTap();
    void onHideSystemBars();
}
