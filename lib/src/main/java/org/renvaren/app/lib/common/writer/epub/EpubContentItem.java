/*
 * Describes one manifest entry: its id, href filename, media type and properties. It can also
 * carry inline content, a file to copy, a media-overlay id, a parent directory and an audio
 * duration. EpubContentHandler fills only the first four while parsing. The rest are plain
 * settable fields, checked through the has* methods.
 */
package org.renvaren.app.lib.common.writer.epub;

import org.renvaren.app.lib.common.utils.StringUtils;

public class EpubContentItem {

    /**
     * Media type starts as NONE, duration as zero and properties as an empty string. Every String
     * field not set here starts as null.
     */
    public EpubContentItem() {
        mMediaType = EpubMediaType.NONE;
        mAudioDuration = 0;
        mProperties = "";
    }

    public String getFilename() {
        return mFilename;
    }
    public void setFilename(String filename) {
        mFilename = filename;
    }
    private String mFilename;

    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    private String mId;

    public EpubMediaType getMediaType() {
        return mMediaType;
    }
    public void setMediaType(EpubMediaType mediaType) {
        mMediaType = mediaType;
    }
    private EpubMediaType mMediaType;
    /**
     * A null type and NONE both count as absent, which also covers fromString returning null for
     * an unrecognized string.
     */
    public boolean hasMediaType() {
        return ((mMediaType != null) && (mMediaType != EpubMediaType.NONE));
    }
    public boolean isXhtml() {
        return (hasMediaType() && (mMediaType == EpubMediaType.XHTML));
    }

    public String getMediaOverlayId() {
        return mMediaOverlay;
    }
    public void setMediaOverlay(String mediaOverlay) {
        mMediaOverlay = mediaOverlay;
    }
    /**
     * Uses the same StringUtils.isNotBlank test as hasContent and hasFileToCopy.
     */
    public boolean hasMediaOverlay() {
        return StringUtils.isNotBlank(mMediaOverlay);
    }
    private String mMediaOverlay;

    public String getContent() {
        return mContent;
    }
    public void setContent(String content) {
        mContent = content;
    }
    public boolean hasContent() {
        return (StringUtils.isNotBlank(mContent));
    }
    private String mContent;

    public String getFileToCopy() {
        return mFileToCopy;
    }
    public void setFileToCopy(String fileToCopy) {
        mFileToCopy = fileToCopy;
    }
    public boolean hasFileToCopy() {
        return StringUtils.isNotBlank(mFileToCopy);
    }
    private String mFileToCopy;

    public int getAudioDuration() {
        return mAudioDuration;
    }
    public void setAudioDuration(int audioDuration) {
        mAudioDuration = audioDuration;
    }
    private int mAudioDuration;

    public String getParentDir() {
        return mParentDir;
    }
    public void setParentDir(String dir) {
        mParentDir = dir;
    }
    private String mParentDir;

    public String getProperties() {
        return mProperties;
    }
    /**
     * The handler calls this only when the item carries a properties attribute.
     */
    public void setProperties(String properties) {
        mProperties = properties;
    }
    private String mProperties;
}
