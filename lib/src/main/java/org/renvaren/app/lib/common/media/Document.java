/*
 * Holds one document's plain filename, a second filename kept in mObfFilename, and a title; a
 * boolean flag picks which filename the two-argument getter and setter use, while the one-argument
 * forms always use the plain filename.
 */
package org.renvaren.app.lib.common.media;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Document filename.
 */
public class Document {
    private String mFilename;
    private String mObfFilename;
    private String mTitle;

    /**
     * Filename.
     * @return as string
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Filename.
     * @param obfuscated if true returns obfuscated filename
     * @return as string
     */
    public String getFilename(boolean obfuscated) {
        // With the flag true this returns mObfFilename, which stays null until setFilename(name,
        // true) sets it.
        return obfuscated ? mObfFilename : mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setFilename(String filename, boolean obfuscated) {
        if (obfuscated) {
            mObfFilename = filename;
        } else {
            mFilename = filename;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasTitle() {
        // A title that StringUtils.isNotBlank rejects, such as "   ", counts as no title even
        // though getTitle still returns it.
        return StringUtils.isNotBlank(mTitle);
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
