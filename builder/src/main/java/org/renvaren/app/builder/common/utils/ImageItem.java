/*
 * Mutable holder that pairs a source filename and a destination folder with an Images value; each
 * setter stores the reference it is given, and every field stays null until set.
 */
package org.renvaren.app.builder.common.utils;

import org.renvaren.app.lib.common.config.Images;

public class ImageItem {
    private Images mImages;
    private String mSourceFilename;
    private String mDestFolder;

    public String getSourceFilename() {
        return mSourceFilename;
    }

    public void setSourceFilename(String filename) {
        this.mSourceFilename = filename;
    }

    public String getDestFolder() {
        return mDestFolder;
    }

    public void setDestFolder(String folder) {
        this.mDestFolder = folder;
    }

    public Images getImages() {
        return mImages;
    }

    public void setImages(Images images) {
        mImages = images;
    }
}
