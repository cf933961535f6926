package org.renvaren.app.android.common.popup;

/**
 * A button row of the text appearance popup that opens a further settings page: its text and
 * text colour name.
 */
public class ConfigButtonInfo {

    private final String mText;
    private final String mTextColor;

    public ConfigButtonInfo(String text, String textColor) {
        mText = text;
        mTextColor = textColor;
    }

    public String getText() {
        return mText;
    }

    public String getTextColor() {
        return mTextColor;
    }
}
