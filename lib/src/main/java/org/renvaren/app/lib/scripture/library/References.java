package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;

/**
 * This class represents a collection of scripture references.
 */
public class References extends ArrayList<Reference> {

    /**
     * Add a reference to the collection.
     * @param reference is the reference to add.
     * @return the index of the added reference.
     */
    public int addReference(Reference reference) {
        // The index is the new size minus one, for example 2 after adding a third reference.
        add(reference);
        return size() - 1;
    }
}
