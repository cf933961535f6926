/*
 * Holds one downloadable archive of a package: its URL, file size and optional host OS. hasHostOs
 * separates OS-specific archives from generic ones, which AndroidPackage.getArchive uses to choose
 * a fallback.
 */
package org.renvaren.app.lib.common.parser.androidsdk;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AndroidArchive {
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    private String mHostOs;

    public String getHostOs() {
        return mHostOs;
    }

    public boolean hasHostOs() {
        return StringUtils.isNotBlank(mHostOs);
    }

    public void setHostOs(String hostOs) {
        mHostOs = hostOs;
    }

    private long mFileSize;

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }
}
