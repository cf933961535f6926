/*
 * Holds a mutable filename and location string, both given to the constructor and replaceable
 * through setters; neither is checked for null.
 */
package org.renvaren.app.android.scripture.audio;

public class FileNameAndLocation {
    private String mFilename;
    private String mLocation;

    public FileNameAndLocation(String filename, String location) {
        mFilename = filename;
        mLocation = location;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }
}
