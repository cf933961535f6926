package org.renvaren.app.builder.common.settings;

/**
 * Pairs a file type string with the FileIncludeMode chosen for it. Both fields are mutable so that
 * FileIncludeSettings can change the mode in place.
 */
public class FileIncludeSetting {

    private String mFileType;
    private FileIncludeMode mIncludeMode;

    public FileIncludeSetting(String fileType, FileIncludeMode includeMode) {
        mFileType = fileType;
        mIncludeMode = includeMode;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public FileIncludeMode getIncludeMode() {
        return mIncludeMode;
    }

    public void setIncludeMode(FileIncludeMode mIncludeMode) {
        this.mIncludeMode = mIncludeMode;
    }
}
