/*
 * Lists the routing modes, each with a short key. Two of its keys, "auto" and "model-choice", are
 * the same strings used by the routing method list.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMode
{
    AUTO_ROUTING ("auto"),
    MODEL_PROVIDER ("model-provider"),
    MODEL_CHOICE ("model-choice")
    ;

    private final String mText;
    private GlooRoutingMode(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Exact, case-sensitive key match. Returns null for null input and for unknown text such as
     * "model-family", which this list does not contain.
     */
    public static GlooRoutingMode fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, GlooRoutingMode> mlookup = new HashMap<String, GlooRoutingMode>();
    static {
        // populate hashmap
        for (GlooRoutingMode t : EnumSet.allOf(GlooRoutingMode.class))
            mlookup.put(t.getText(), t);
    }
}
