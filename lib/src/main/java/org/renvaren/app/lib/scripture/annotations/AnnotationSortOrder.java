/*
 * Translates annotation sort orders to and from their text forms, using a map built once from
 * every constant's text.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnnotationSortOrder {
    NONE("none"),
    /**
     * REFERENCE has the text "book", so fromString("reference") returns null while
     * fromString("book") returns REFERENCE.
     */
    REFERENCE("book"),
    DATE_MODIFIED("date-modified"),
    COLOR("color");

    private final String mText;
    private static final Map<String, AnnotationSortOrder> mlookup = new HashMap<String, AnnotationSortOrder>();

    static {
        for (AnnotationSortOrder t : EnumSet.allOf(AnnotationSortOrder.class))
            mlookup.put(t.getText(), t);
    }

    private AnnotationSortOrder(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Callers must handle null here, since unknown text is not mapped to NONE.
     */
    public static AnnotationSortOrder fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
