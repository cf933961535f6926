/*
 * Names the button kinds with lowercase, hyphenated text forms. fromString maps text back through
 * a map filled once when the enum loads, and returns null for null or unknown text.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ButtonType {

    OK("ok"),
    CANCEL("cancel"),
    YES("yes"),
    NO("no"),
    NO_THANKS("no-thanks"),
    CLOSE("close"),
    DELETE("delete"),
    SIGN_OUT("sign-out");

    private static final Map<String, ButtonType> mLookup = new HashMap<>();

    static {
        for (ButtonType t : EnumSet.allOf(ButtonType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private final String mText;

    ButtonType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static  ButtonType fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }

}
