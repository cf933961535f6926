/*
 * Lists the routing methods, each with a short key. A static map built once from all constants
 * turns a key back into its constant.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMethod
{
    AUTO_ROUTING ("auto"),
    MODEL_FAMILY ("model-family"),
    MODEL_CHOICE ("model-choice")
    ;

    private final String mText;
    private GlooRoutingMethod(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Matches keys exactly and case-sensitively, so "auto" works but "AUTO" does not. Unmatched
     * text and null both return null.
     */
    public static GlooRoutingMethod fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, GlooRoutingMethod> mlookup = new HashMap<String, GlooRoutingMethod>();
    static {
        // populate hashmap
        for (GlooRoutingMethod t : EnumSet.allOf(GlooRoutingMethod.class))
            mlookup.put(t.getText(), t);
    }
}
