/*
 * Maps quiz access type names to constants and back, with a static map filled from every
 * constant's text when the class loads.
 */
package org.renvaren.app.lib.scripture.quiz;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum QuizAccessType {
    DEFAULT ("default"),
    AFTER ("after"),
    CODE ("code");

    private final String mText;

    QuizAccessType(String text)
    {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, QuizAccessType> mLookup = new HashMap<>();
    static
    {
        for (QuizAccessType t : EnumSet.allOf(QuizAccessType.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Callers must handle null, which comes back both for null input and for names such as
     * "Default" that match no text exactly.
     */
    public static QuizAccessType fromString(String text)
    {
        return (text != null) ? mLookup.get(text) : null;
    }
}
