/*
 * Mutable holder that pairs a filename with a location string; both values come from the
 * constructor and can be replaced later through the setters.
 */
package org.renvaren.app.android.scripture.media;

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
        this.mFilename = filename;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

}
