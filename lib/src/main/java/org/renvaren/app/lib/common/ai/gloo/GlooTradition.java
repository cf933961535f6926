/*
 * Lists tradition choices, each tied to a lowercase key. A static map built from all constants
 * resolves a key to its constant.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooTradition
{
    GENERAL_CHRISTIAN ("general"),
    EVANGELICAL ("evangelical"),
    CATHOLIC ("catholic"),
    MAINLINE ("mainline"),
    ;

    private final String mText;
    private GlooTradition(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * GENERAL_CHRISTIAN is found by the key "general", not by its constant name. Unknown text and
     * null give null.
     */
    public static GlooTradition fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, GlooTradition> mlookup = new HashMap<String, GlooTradition>();
    static {
        // populate hashmap
        for (GlooTradition t : EnumSet.allOf(GlooTradition.class))
            mlookup.put(t.getText(), t);
    }
}
