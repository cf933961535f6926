/*
 * Maps assistant task contexts (chapter, verse, verses) to their text forms and back through a map
 * built when the enum loads.
 */
package org.renvaren.app.lib.scripture.assistant;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AssistantTaskContext {
    CHAPTER("chapter"),
    VERSE("verse"),
    VERSES("verses");

    private final String mText;
    private static final Map<String, AssistantTaskContext> mlookup = new HashMap<String, AssistantTaskContext>();

    static {
        for (AssistantTaskContext t : EnumSet.allOf(AssistantTaskContext.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    private AssistantTaskContext(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    /**
     * "verse" and "verses" are separate exact keys, so neither one matches the other; unknown or
     * null text returns null.
     */
    public static AssistantTaskContext fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
