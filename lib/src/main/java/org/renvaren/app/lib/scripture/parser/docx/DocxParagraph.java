/*
 * Holds one paragraph's text as it builds up, the kinds of content seen in it, and its style id.
 * clear resets all three so one instance can be reused for the next paragraph.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import java.util.EnumSet;

public class DocxParagraph {

    private final StringBuilder mContents = new StringBuilder();
    private EnumSet<DocxParagraphContentType> mContentTypes = EnumSet.noneOf(DocxParagraphContentType.class);
    private String mStyleId = "";

    public void clear() {
        mContents.setLength(0);
        mContentTypes = EnumSet.noneOf(DocxParagraphContentType.class);
        mStyleId = "";
    }

    /**
     * Returns the live builder, not a copy, so callers append to it directly and hasContents
     * reflects their changes.
     */
    public StringBuilder getContents() {
        return mContents;
    }

    public boolean hasContents() {
        return mContents.length() > 0;
    }

    public String getContentsAsString() {
        return mContents.toString();
    }

    public void addContentType(DocxParagraphContentType type) {
        mContentTypes.add(type);
    }

    public boolean hasContentType(DocxParagraphContentType type) {
        return mContentTypes.contains(type);
    }

    /**
     * Also the live set. clear swaps in a new set, so a reference taken earlier keeps the old
     * contents.
     */
    public EnumSet<DocxParagraphContentType> getContentTypes() {
        return mContentTypes;
    }

    public String getStyleId() {
        return mStyleId;
    }

    public void setStyleId(String styleId) {
        this.mStyleId = styleId;
    }

}
