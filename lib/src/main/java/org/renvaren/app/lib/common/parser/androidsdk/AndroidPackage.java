/*
 * Describes one package by path, display name and obsolete flag, and owns the list of its
 * archives. getArchive picks the archive for a host OS, and getArchiveUrl turns that choice into a
 * URL or null.
 */
package org.renvaren.app.lib.common.parser.androidsdk;

import java.util.ArrayList;
import java.util.List;

public class AndroidPackage {

    public AndroidPackage() {
        mArchives = new ArrayList<>();
    }

    private String mPath;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    private String mDisplayName;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    private boolean mObsolete = false;

    public boolean isObsolete() {
        return mObsolete;
    }

    public void setObsolete(boolean value) {
        mObsolete = value;
    }

    private final List<AndroidArchive> mArchives;

    public List<AndroidArchive> getArchives() {
        // Returns the internal list, so changes made by the caller affect this package.
        return mArchives;
    }

    public AndroidArchive addArchive() {
        AndroidArchive archive = new AndroidArchive();
        mArchives.add(archive);
        return archive;
    }

    /**
     * Returns the first archive whose host OS equals hostOs ignoring case, else the first archive
     * with no host OS, else null. With archives [linux, none, windows], "Windows" gives the
     * windows archive and "macosx" gives the generic one. A null hostOs never matches, so it also
     * gets the generic one.
     */
    public AndroidArchive getArchive(String hostOs) {
        // first look for direct match
        AndroidArchive result = null;
        for (AndroidArchive archive : mArchives) {
            if (archive.hasHostOs() && archive.getHostOs().equalsIgnoreCase(hostOs)) {
                result = archive;
                break;
            }
        }
        if (result == null) {
            // get the non-OS specific ones
            for (AndroidArchive archive : mArchives) {
                if (!archive.hasHostOs()) {
                    result = archive;
                    break;
                }
            }
        }
        return result;
    }

    public String getArchiveUrl(String hostOs) {
        AndroidArchive archive = getArchive(hostOs);
        return archive != null ? archive.getUrl() : null;
    }

}
