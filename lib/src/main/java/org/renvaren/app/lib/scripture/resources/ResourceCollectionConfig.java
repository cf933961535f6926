/*
 * Per-book-collection settings for one resource collection, keyed by its id: whether it may be
 * offered and whether the user chose to display it.
 */
package org.renvaren.app.lib.scripture.resources;

public class ResourceCollectionConfig {
    private String mId;
    private boolean mAvailable;
    private boolean mDisplayed;

    public ResourceCollectionConfig(String id) {
        mId = id;
        // New entries start available but not displayed, since boolean fields default to false.
        mAvailable = true;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean value) {
        mAvailable = value;
    }


    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean value) {
        mDisplayed = value;
    }

}
