/*
 * Maps each assistant context to a text key and back. The static block registers every constant
 * under its text so fromString can resolve a stored key.
 */
package org.renvaren.app.lib.scripture.assistant;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AssistantTaskContext {
    CHAPTER("chapter"),
    VERSE("verse"),
    VERSES("verses");

    private static final Map<String, AssistantTaskContext> mlookup = new HashMap<String, AssistantTaskContext>();

    private final String mText;

    AssistantTaskContext(final String text) {
        mText = text;
    }

    public String getText() { return mText; }

    static {
        for (AssistantTaskContext t : EnumSet.allOf(AssistantTaskContext.class))
            mlookup.put(t.getText(), t);
    }

    public static AssistantTaskContext fromString(String text) {
        // Null text returns null without touching the map, and an unknown key also returns null,
        // so callers must handle null.
        return text != null ? mlookup.get(text) : null;
    }
}
