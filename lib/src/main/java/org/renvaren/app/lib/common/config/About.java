package org.renvaren.app.lib.common.config;

/**
 * Defines a class that holds information about the app
 */
public class About {

    private String mText;
    private boolean mEnabled;

    private String mFilename;
    private String mObfFilename;

    /** public constructor */
    public About() {
        // Text starts empty rather than null, so callers can use it without a null check.
        mText = "";
        setEnabled(true);
    }

    /**
     * Gets the about text
     */
    public String getText() {
        return mText;
    }

    /**
     * Sets the about text
     *
     * @param value
     */
    public void setText(String value) {
        // Null is stored as an empty string, so getText never returns null.
        mText = value != null ? value : "";
    }

    /**
     * Gets the filename that contains the about text
     *
     * @return
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Gets the specified filename that contains the about text
     *
     * @param obfuscated
     * @return
     */
    public String getFilename(boolean obfuscated) {
        // The two filenames are stored separately, so setting one never changes the other.
        return obfuscated ? mObfFilename : mFilename;
    }

    /**
     * Sets the filename that contains the about text
     *
     * @param value
     */
    public void setFilename(String value) {
        mFilename = value;
    }

    /**
     * Sets the specified filename that contains the about text
     *
     * @param value
     * @param obfuscated
     */
    public void setFilename(String value, boolean obfuscated) {
        // Only the field selected by the flag is written; the other filename is kept.
        if (obfuscated) {
            mObfFilename = value;
        }
        else {
            mFilename = value;
        }
    }

    /**
     * Indicates whether this about info is enabled
     *
     * @return
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Specifies whether this about info is enabled
     * @param value
     */
    public void setEnabled(boolean value) {
        mEnabled = value;
    }
}
