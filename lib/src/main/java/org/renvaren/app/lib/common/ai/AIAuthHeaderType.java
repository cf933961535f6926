/*
 * Lists the ways an API key can be attached to a request, each with a lowercase key that
 * fromString maps back to its constant.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AIAuthHeaderType {
    NONE("none"),
    AUTHORIZATION_BEARER("authorization-bearer"),
    API_KEY("api-key"),
    X_API_KEY("x-api-key");

    private final String mText;
    private static final Map<String, AIAuthHeaderType> mlookup = new HashMap<String, AIAuthHeaderType>();

    AIAuthHeaderType(String text) {
        mText = text;
    }

    static
    {
        for (AIAuthHeaderType t : EnumSet.allOf(AIAuthHeaderType.class))
        {
            mlookup.put(t.getText(), t);
        }
    }

    public String getText() { return mText; }

    /**
     * Only an exact match counts: "x-api-key" gives X_API_KEY, while unknown text or null gives
     * null.
     */
    public static AIAuthHeaderType fromString(String text) {
        return text != null ? mlookup.get(text) : null;
    }
}
