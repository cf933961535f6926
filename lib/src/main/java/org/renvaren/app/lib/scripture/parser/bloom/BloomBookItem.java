/*
 * Holds one Bloom book's filename, title, collection and selection flag as plain mutable fields;
 * BloomBookItems.add(String) creates items holding only the filename, so title and collection stay
 * null until set.
 */
package org.renvaren.app.lib.scripture.parser.bloom;

/**
 * This class represents a Book in Bloom
 */
public class BloomBookItem {
    private String mFilename;
    private String mTitle;
    private String mCollection;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean mSelected;

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getCollection() {
        return mCollection;
    }

    public void setCollection(String collection) {
        this.mCollection = collection;
    }
}
