/*
 * Describes one file by its filename, a second filename held in mObfFilename, optional text
 * contents, an index string and a checksum. File type and the audio and image checks are derived
 * from the filename's extension on every call, so changing the filename changes them. The has-
 * methods treat blank strings the same as null.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class FileInfo {
    private String mFilename;
    private String mObfFilename;
    private String mContents;
    private String mIndex;
    private String mChecksum;

    public String getFilename() {
        return mFilename;
    }
    public void setFilename(String filename) {
        mFilename = filename;
    }
    public String getFilenameWithoutPath() { return StringUtils.filenameWithoutPath(mFilename); }

    public String getContents() {
        return mContents;
    }
    public void setContents(String contents) {
        mContents = contents;
    }
    public boolean hasContents() {
        return StringUtils.isNotBlank(mContents);
    }

    public String getChecksum() {
        return mChecksum;
    }
    public boolean hasChecksum() {
        return StringUtils.isNotBlank(mChecksum);
    }
    public void setChecksum(String checksum) {
        mChecksum = checksum;
    }

    /**
     * A null or blank filename gives FileType.NONE.
     */
    public FileType getFileType() { return FileType.getFromFileExt(mFilename); }

    public String getObfFilename() {
        return mObfFilename;
    }
    public void setObfFilename(String obfFilename) {
        mObfFilename = obfFilename;
    }
    public boolean hasObfFilename() { return StringUtils.isNotBlank(mObfFilename); }

    /**
     * Follows FileType's groups, so an MP4 file counts as neither audio nor image.
     */
    public boolean isAudio() { return FileType.isAudio(getFileType()); }
    public boolean isImage() { return FileType.isImage(getFileType()); }

    public String getIndex() {
        return mIndex;
    }
    public void setIndex(String index) {
        mIndex = index;
    }
    public boolean hasIndex() { return StringUtils.isNotBlank(mIndex); }
}
