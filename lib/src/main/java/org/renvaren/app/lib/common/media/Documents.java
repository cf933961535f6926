/*
 * Keeps Document entries in insertion order and finds them by plain filename, ignoring case.
 */
package org.renvaren.app.lib.common.media;

import java.util.ArrayList;

/**
 * Document filename.
 */
public class Documents extends ArrayList<Document> {
    private Document add(String filename) {
        Document d = new Document();
        d.setFilename(filename);
        add(d);
        return d;
    }

    public Document getFromFilename(String filename) {
        Document doc = null;

        // Search list looking for matching filename
        for (Document d : this) {
            // Returns the first match, so "A.PDF" finds an entry named "a.pdf"; with no match the
            // result is null, and an entry with a null plain filename throws here.
            if (d.getFilename().equalsIgnoreCase(filename)) {
                doc = d;
                break;
            }
        }

        return doc;
    }

}
