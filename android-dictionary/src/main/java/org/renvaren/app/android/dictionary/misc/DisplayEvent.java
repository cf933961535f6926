/*
 * Names the kinds of screen the dictionary can show, each tied to a fixed text key. A key maps
 * back to its constant through a table built once when the enum loads.
 */
package org.renvaren.app.android.dictionary.misc;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DisplayEvent {
    VIEWER_SINGLE_ENTRY("viewer-entry"),
    VIEWER_INDEX_ITEM("viewer-index"),
    LIST_LEXICON_ITEMS("list-lexicon"),
    LIST_INDEX_ITEMS("list-index"),
    SEARCH("search"),
    VIEWER_SEARCH_RESULTS("viewer-search");

    private final String mText;
    DisplayEvent(String text) { mText = text; }
    public String getText() { return this.mText; }

    private static final Map<String, DisplayEvent> lookup = new HashMap<String, DisplayEvent>();
    static
    {
        for (DisplayEvent t : EnumSet.allOf(DisplayEvent.class))
            lookup.put(t.getText(), t);
    }

    public static DisplayEvent fromString(String text) {
        // A null key and an unknown key both give null.
        return text != null ? lookup.get(text) : null;
    }
}
