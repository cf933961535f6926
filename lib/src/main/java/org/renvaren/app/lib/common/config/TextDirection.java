/*
 * Lists left-to-right and right-to-left text direction, each paired with an upper-case code.
 * Unlike the other lookups, fromString always returns a constant, falling back to LEFT_TO_RIGHT.
 * isLTR and isRTL test the stored code.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextDirection {
    LEFT_TO_RIGHT("LTR"),
    RIGHT_TO_LEFT("RTL");

    private String mText;
    private TextDirection(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, TextDirection> mlookup = new HashMap<String, TextDirection>();
    static {
        for (TextDirection t : EnumSet.allOf(TextDirection.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    public static TextDirection fromString(String text) {
        // The exact code is tried first. When that fails, "rtl" in any case still gives
        // RIGHT_TO_LEFT, so "Rtl" maps to RIGHT_TO_LEFT. Everything else, including null, "" and
        // "ltr", falls through to LEFT_TO_RIGHT.
        TextDirection result = text != null ? mlookup.get(text) : null;
        if (result == null) {
            if (text != null && text.equalsIgnoreCase("rtl")) {
                result = TextDirection.RIGHT_TO_LEFT;
            } else {
                result = TextDirection.LEFT_TO_RIGHT;
            }
        }

        return result;
    }

    public boolean isLTR() {
        // Compares the stored code instead of the constant. For the two constants shown, this
        // matches identity.
        return mText.equals("LTR");
    }

    public boolean isRTL() {
        return mText.equals("RTL");
    }
}
