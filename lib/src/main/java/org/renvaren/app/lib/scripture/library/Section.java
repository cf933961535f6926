/*
 * Pairs a heading with the Reference it belongs to. Both fields can be replaced through setters
 * after construction, and the constructor stores whatever it gets without checks.
 */
package org.renvaren.app.lib.scripture.library;

/**
 * This is a section heading or title.
 */
public class Section {
    private String mHeading;
    private Reference mReference;

    public Section(String heading, Reference reference) {
        mHeading = heading;
        mReference = reference;
    }

    public String getHeading() {
        return mHeading;
    }

    public void setHeading(String heading) {
        mHeading = heading;
    }

    public Reference getReference() {
        return mReference;
    }

    public void setReference(Reference reference) {
        mReference = reference;
    }
}
