/*
 * Two-way mapping between tradition constants and the strings sent in a Gloo chat request's
 * tradition field. GENERAL_CHRISTIAN is carried as plain "general".
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooTradition {
    GENERAL_CHRISTIAN("general"),
    EVANGELICAL("evangelical"),
    CATHOLIC("catholic"),
    MAINLINE("mainline");

    private final String mText;
    private static final Map<String, GlooTradition> mlookup = new HashMap<String, GlooTradition>();

    static {
        for (GlooTradition t : EnumSet.allOf(GlooTradition.class))
            mlookup.put(t.getText(), t);
    }

    private GlooTradition(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static GlooTradition fromString(String text) {
        // Null or unmatched text yields null, which GlooChatRequest replaces with EVANGELICAL.
        return text != null ? mlookup.get(text) : null;
    }
}
