/*
 * Maps user input field types to short text keys and back, and lists every key in declaration
 * order.
 */
package org.renvaren.app.lib.common.users;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum InputType {
    TEXT("text"),
    NUMBER("number"),
    EMAIL_ADDRESS("email"),
    TELEPHONE_NUMBER("tel"),
    URL("url"),
    DROPDOWN_LIST("list"),
    CHECKBOX("checkbox");

    private String mText;

    private static final Map<String, InputType> mLookup = new HashMap<>();

    static {
        for (InputType t : EnumSet.allOf(InputType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    /**
     * Constructor for the InputType enum
     * @param text The text value for this input type
     */
    InputType(String text) {
        mText = text;
    }

    public String getText() { return mText; }
    /**
     * Null or an unlisted key returns null; the keys differ from the constant names, so "email"
     * gives EMAIL_ADDRESS and "tel" gives TELEPHONE_NUMBER.
     */
    public static InputType fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }

    /**
     * Builds a new list on each call, holding text, number, email, tel, url, list and checkbox in
     * that order.
     */
    public static List<String> getStringList() {
        List<String> list = new ArrayList<>();
        for (InputType t : EnumSet.allOf(InputType.class)) {
            list.add(t.getText());
        }
        return list;
    }
}
