/*
 * Maps each input kind to a short text code and back: the static block fills a lookup map from
 * code to constant once every constant has its text, fromString reads that map, and getStringList
 * lists the codes in declaration order.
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
    DROPDOWN_LIST("list");

    private String mText;

    private static final Map<String, InputType> mLookup = new HashMap<String, InputType>();

    static {

        for (InputType t : EnumSet.allOf(InputType.class))
            mLookup.put(t.getText(), t);
    }

    InputType(String text) {

        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static InputType fromString(String text) {

        // The lookup is case sensitive, so "LIST" or any other unknown text gives null, as null
        // does.
        return text != null ? mLookup.get(text) : null;
    }

    public static List<String> getStringList() {

        List<String> list = new ArrayList<String>();

        for (InputType t : EnumSet.allOf(InputType.class))
            list.add(t.getText());

        return list;
    }

}
