/*
 * A radio station record: an id set at construction plus an optional name, stream URL and two
 * image filenames.
 */
package org.renvaren.app.lib.scripture.audio;

import org.renvaren.app.lib.common.utils.StringUtils;

public class RadioStation {
    private String mId;
    private String mName;
    private String mImageFilename;
    /**
     * A second image filename, chosen instead of mImageFilename when the boolean flag in the
     * getter or setter is true.
     */
    private String mObfImageFilename;
    private String mStreamUrl;

    public RadioStation(String id) {
        mId = id;
    }

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }

    public String getName() { return mName ; }
    public boolean hasName() {return StringUtils.isNotBlank(mName); }
    public void setName(String name) { mName = name; }

    public String getImageFilename() { return mImageFilename; }
    /**
     * The no-argument getter and hasImageFilename both use only mImageFilename, and never
     * mObfImageFilename.
     */
    public String getImageFilename(boolean obfuscated) { return (obfuscated ? mObfImageFilename: mImageFilename); }
    public boolean hasImageFilename() {return StringUtils.isNotBlank(mImageFilename); }
    public void setImageFilename(String imageFilename) { mImageFilename = imageFilename; }
    /**
     * Writes just one of the two image fields, so the other keeps its value.
     */
    public void setImageFilename(String filename, boolean obfuscated) {
        if (obfuscated)
            mObfImageFilename = filename;
        else
            mImageFilename = filename;
    }

    public String getStreamUrl() { return mStreamUrl; }
    public boolean hasStreamUrl() {return StringUtils.isNotBlank(mStreamUrl); }
    public void setStreamUrl(String url) { mStreamUrl = url; }
}
