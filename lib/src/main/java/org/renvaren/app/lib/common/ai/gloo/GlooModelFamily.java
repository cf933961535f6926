/*
 * Names the model families a request can choose from, each with a lowercase key. A static map
 * filled from every constant resolves a key to its constant.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooModelFamily
{
    OPENAI ("openai"),
    ANTHROPIC ("anthropic"),
    GOOGLE ("google"),
    OPEN_SOURCE ("open source"),
    ;

    private final String mText;
    private GlooModelFamily(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * The key must match exactly, including the space in "open source". Unknown text,
     * "open-source" or null give null.
     */
    public static GlooModelFamily fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, GlooModelFamily> mlookup = new HashMap<String, GlooModelFamily>();
    static {
        // populate hashmap
        for (GlooModelFamily t : EnumSet.allOf(GlooModelFamily.class))
            mlookup.put(t.getText(), t);
    }
}
