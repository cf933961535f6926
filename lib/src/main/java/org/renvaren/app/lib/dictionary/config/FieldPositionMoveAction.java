package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Its texts overlap FieldPositionBlock ("before-senses", "after-senses"), so parse each value with
 * the enum that matches its context.
 */
public enum FieldPositionMoveAction
{
    // Whether to move or not and which direction
    NONE("none"),
    MOVE_BEFORE_SENSES("before-senses"),
    MOVE_BEFORE_EXAMPLES("before-examples"),
    MOVE_AFTER_EXAMPLES("after-examples"),
    MOVE_AFTER_SENSES("after-senses");



    // Lastly, here's how we lookup and return the matching enum using a string:
    private final String mText;
    FieldPositionMoveAction(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    private static final Map<String, FieldPositionMoveAction> mLookup = new HashMap<String, FieldPositionMoveAction>();
    static {
        for (FieldPositionMoveAction t : EnumSet.allOf(FieldPositionMoveAction.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Returns null for null or unknown text. NONE is returned only for the literal text "none".
     */
    public static FieldPositionMoveAction fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }
}
