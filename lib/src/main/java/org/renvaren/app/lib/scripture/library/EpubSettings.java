/*
 * Holds one EPUB setting, the cover image filename; clear() resets it to null so no cover is set.
 */
package org.renvaren.app.lib.scripture.library;

public class EpubSettings {
    private String mCoverImageFilename;

    public EpubSettings() {
    }

    public String getCoverImageFilename() {
        return mCoverImageFilename;
    }

    public void setCoverImageFilename(String filename) {
        mCoverImageFilename = filename;
    }

    public void clear() {
        mCoverImageFilename = null;
    }
}
