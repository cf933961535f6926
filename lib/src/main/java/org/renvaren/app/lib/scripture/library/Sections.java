package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;

/**
 * This is a collection of section headings or titles.
 */
public class Sections extends ArrayList<Section> {
    /**
     * Add a section to the collection.
     *
     * @param heading is the heading text of the section
     * @param reference is the biblical reference of the section
     */
    public void add(String heading, Reference reference) {
        // Each call adds a new section, even when one with the same heading and reference exists.
        Section newSection = new Section(heading, reference);
        add(newSection);
    }
}
