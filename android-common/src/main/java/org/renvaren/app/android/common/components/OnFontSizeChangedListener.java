package org.renvaren.app.android.common.components;

/**
 * Called when the font size is changed.
 */
public interface OnFontSizeChangedListener {
    /**
     * Carries no value; listeners read the new size themselves.
     */
    void onFontSizeChanged();
}
