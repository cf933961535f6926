/*
 * A list of file descriptions with helpers to add entries by filename, find them by filename or
 * index, and change every entry at once. Lookups are linear scans that ignore case and return the
 * first match. Plain add accepts duplicate filenames, and only addIfNotAlready checks for an
 * existing entry first.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class FileInfoList extends ArrayList<FileInfo> {

    public FileInfo add(String filename) {
        FileInfo fi = new FileInfo();
        fi.setFilename(filename);
        add(fi);
        return fi;
    }

    public FileInfo add(String filename, int index) {
        FileInfo fi = add(filename);
        // The index is stored as its decimal string, so getFromIndex needs "3" to find an entry
        // added with 3.
        fi.setIndex(Integer.toString(index));
        return fi;
    }

    public FileInfo addIfNotAlready(String filename) {
        // Matching ignores case, so adding "A.png" after "a.png" returns the existing entry
        // instead of a new one.
        FileInfo fi = getFromFilename(filename);
        if (fi == null) {
            fi = add(filename);
        }
        return fi;
    }

    public void clearContents() {
        for (FileInfo fi : this) {
            fi.setContents(null);
        }
    }

    public FileInfo getFromFilename(String filename) {
        FileInfo result = null;
        for (FileInfo fi : this) {
            // Every stored filename must be non-null for this scan.
            if (fi.getFilename().equalsIgnoreCase(filename)) {
                result = fi;
                break;
            }
        }
        return result;
    }
    public boolean hasFilename(String filename) {
        FileInfo fi = getFromFilename(filename);
        return (fi != null);
    }

    public FileInfo getFromIndex(String index) {
        FileInfo result = null;
        for (FileInfo fi : this) {
            // entries added without an index are skipped
            if (fi.getIndex() != null && fi.getIndex().equalsIgnoreCase(index)) {
                result = fi;
                break;
            }
        }
        return result;
    }

    public boolean hasAudio() {
        boolean result = false;
        for (FileInfo fi : this) {
            if (fi.isAudio()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void removePaths() {
        for (FileInfo fi : this) {
            // After this, lookups by filename must use bare names without directories.
            fi.setFilename(StringUtils.filenameWithoutPath(fi.getFilename()));
        }
    }
}
