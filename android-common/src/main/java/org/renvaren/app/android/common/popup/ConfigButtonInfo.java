package org.renvaren.app.android.common.popup;

/**
 * A button row of the text appearance popup that opens a further settings page: its text and
 * text colour name, and the id of what it configures (e.g. a book collection's resources).
 */
public class ConfigButtonInfo {

    private final String mId;
    private final String mText;
    private final String mTextColor;

    /**
     * All three values are fixed here; the id says which settings page the button opens.
     */
    public ConfigButtonInfo(String id, String text, String textColor) {
        mId = id;
        mText = text;
        mTextColor = textColor;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public String getTextColor() {
        return mTextColor;
    }
}
