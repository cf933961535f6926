package org.renvaren.app.lib.common.writer.epub;

/**
 * One entry of the EPUB table of contents: the content file (and anchor) it points to, its
 * label and its nesting level (0 for top level).
 */
public class EpubTocItem {
    private String mRef;
    private String mLabel;
    private int mNestingLevel;

    public String getRef() {
        return mRef;
    }

    public void setRef(String ref) {
        mRef = ref;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public int getNestingLevel() {
        return mNestingLevel;
    }

    public void setNestingLevel(int nestingLevel) {
        mNestingLevel = nestingLevel;
    }
}
