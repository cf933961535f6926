package org.renvaren.app.android.common.utils;

import android.os.StatFs;

/**
 * One storage volume of the device (internal shared storage or an SD card).
 */
public class StorageInfo {

    private final String mPath;
    private final boolean mReadOnly;
    private final boolean mRemovable;

    public StorageInfo(String path, boolean readOnly, boolean removable) {
        mPath = path;
        mReadOnly = readOnly;
        mRemovable = removable;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    /**
     * Free space available to the app, in kilobytes (0 if the volume cannot be read).
     */
    public long getAvailableMemoryInKb() {
        try {
            StatFs stat = new StatFs(mPath);
            return stat.getAvailableBytes() / 1024;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
