package org.renvaren.app.android.common.components;

/**
 * Code to call when selecting a font
 */
public interface OnFontChooserListener {
    /**
     * Passes the language and the font variant chosen for it.
     */
    void onFontChosen(String language, String defaultFontVariant);
}
