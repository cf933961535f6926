/*
 * Holds a file's relative path key, byte size and checksum tag; equals treats two entries as the
 * same file when the size matches and the tag matches ignoring case.
 */
package org.renvaren.app.builder.common.utils;

public class FolderCompareInfo {
    protected final String key;
    protected final long size;
    protected final String eTag;

    public FolderCompareInfo(String key, long size, String eTag) {
        this.key = key;
        this.size = size;
        this.eTag = eTag;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public String getETag() {
        return eTag;
    }

    public boolean equals(FolderCompareInfo obj) {
        return obj.size == this.size && obj.eTag.compareToIgnoreCase(this.eTag) == 0;
    }
}
