/*
 * Maps each style kind to its lowercase text token and back, through a lookup table filled from
 * every constant when the enum loads.
 */
package org.renvaren.app.lib.common.writer.docx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DocxStyleType {
    PARAGRAPH("paragraph"),
    CHARACTER("character"),
    TABLE("table");

    private static final Map<String, DocxStyleType> mLookup = new HashMap<String, DocxStyleType>();
    static {
        for (DocxStyleType t : EnumSet.allOf(DocxStyleType.class))
            mLookup.put(t.getText(), t);
    }

    private String mText;

    DocxStyleType(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static DocxStyleType fromString(String text)
    {
        // Null or unmatched text yields null; matching is case-sensitive, so "Table" finds
        // nothing.
        return (text != null ? mLookup.get(text) : null);
    }
}
