/*
 * Two-way mapping between model-family constants and the strings sent to Gloo, with a static map
 * built at class load for the reverse lookup.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooModelFamily {
    OPENAI("openai"),
    ANTHROPIC("anthropic"),
    GOOGLE("google"),
    OPEN_SOURCE("open source");

    private final String mText;
    private static final Map<String, GlooModelFamily> mlookup = new HashMap<String, GlooModelFamily>();

    static {
        for (GlooModelFamily t : EnumSet.allOf(GlooModelFamily.class))
            mlookup.put(t.getText(), t);
    }

    private GlooModelFamily(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static GlooModelFamily fromString(String text) {
        // The lookup is exact and case-sensitive, so "OpenAI", an unknown string or null input all
        // yield null.
        return text != null ? mlookup.get(text) : null;
    }
}
