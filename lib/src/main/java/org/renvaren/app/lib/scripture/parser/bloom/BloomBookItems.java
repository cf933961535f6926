package org.renvaren.app.lib.scripture.parser.bloom;

import java.util.ArrayList;

/**
 * This class contains a list of Bloom books.
 */
public class BloomBookItems extends ArrayList<BloomBookItem> {
    /**
     * Appends a new item with only its filename set and returns it so the caller can fill in the
     * rest.
     */
    public BloomBookItem add(String bookFilename) {
        BloomBookItem item = new BloomBookItem();
        item.setFilename(bookFilename);
        add(item);
        return item;
    }
}
