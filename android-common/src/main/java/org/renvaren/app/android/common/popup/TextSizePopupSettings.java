/*
 * Holds the options for a text size popup: layout direction, whether the font size and line height
 * sliders show, the font choosers and the config buttons. The defaults are set in the constructor.
 * Font choosers are built from plain values by addFontChooser, and hasFontChooser tells whether
 * any were added.
 */
package org.renvaren.app.android.common.popup;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TextSizePopupSettings {
    private int mLayoutDirection;
    private boolean mFontSizeSlider;
    private boolean mLineHeightSlider;
    private final List<TextAppearanceFontChooser> mFontChoosers;
    private final List<ConfigButtonInfo> mConfigButtons;

    /**
     * Defaults are left-to-right layout, font size slider on, line height slider off, and empty
     * chooser and button lists.
     */
    public TextSizePopupSettings() {
        mLayoutDirection = View.LAYOUT_DIRECTION_LTR;
        mFontSizeSlider = true;
        mLineHeightSlider = false;
        mFontChoosers = new ArrayList<>();
        mConfigButtons = new ArrayList<>();
    }

    public int getLayoutDirection() {
        return mLayoutDirection;
    }

    public void setLayoutDirection(int direction) {
        mLayoutDirection = direction;
    }

    public boolean hasFontSizeSlider() {
        return mFontSizeSlider;
    }

    public void setFontSizeSlider(boolean show) {
        mFontSizeSlider = show;
    }

    public boolean hasLineHeightSlider() {
        return mLineHeightSlider;
    }

    public void setLineHeightSlider(boolean show) {
        mLineHeightSlider = show;
    }

    public List<TextAppearanceFontChooser> getFontChoosers() {
        return mFontChoosers;
    }

    /**
     * The fontChoices list is stored by reference, not copied, so later changes the caller makes
     * to it show in the chooser. Choosers are kept in the order they are added.
     */
    public void addFontChooser(String id, String selectedFont, List<String> fontChoices, String textColor) {
        TextAppearanceFontChooser fontChooser = new TextAppearanceFontChooser();

        fontChooser.setId(id);
        fontChooser.setFontFamilies(fontChoices);
        fontChooser.setSelectedFontFamily(selectedFont);
        fontChooser.setTextColor(textColor);
        getFontChoosers().add(fontChooser);
    }

    /**
     * Goes through getFontChoosers so it reads the same list that callers can add to directly.
     */
    public boolean hasFontChooser() {
        return !getFontChoosers().isEmpty();
    }

    public List<ConfigButtonInfo> getConfigButtons() {
        return mConfigButtons;
    }

    public void addConfigButton(ConfigButtonInfo configButtonInfo) {
        mConfigButtons.add(configButtonInfo);
    }
}
