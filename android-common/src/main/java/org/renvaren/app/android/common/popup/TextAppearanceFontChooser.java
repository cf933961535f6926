package org.renvaren.app.android.common.popup;

import java.util.ArrayList;
import java.util.List;

// This class holds values required to setup TextAppearanceFontChooser component
public class TextAppearanceFontChooser {
    // The list of families that can be selected in the chooser.
    private List<String> mFontFamilies = new ArrayList<>();
    /**
     * Null until set; not checked against mFontFamilies, so it may name a family that is not in
     * the list.
     */
    private String mSelectedFontFamily;
    // Identifies the chooser to the caller in case there is more than one
    private String mId;
    private String mTextColor;

    public List<String> getFontFamilies() {
        return mFontFamilies;
    }

    public void setFontFamilies(List<String> fontFamilies) {
        // Keeps the caller's list as given, so later changes to that list show in the chooser.
        this.mFontFamilies = fontFamilies;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getSelectedFontFamily() {
        return mSelectedFontFamily;
    }

    public void setSelectedFontFamily(String font) {
        this.mSelectedFontFamily = font;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public void setTextColor(String textColor) {
        this.mTextColor = textColor;
    }
}
