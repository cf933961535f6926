/*
 * Two-way mapping between routing-mode constants and their text, with a static map filled at class
 * load for reverse lookup. Its middle value is "model-provider", where GlooRoutingMethod uses
 * "model-family".
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMode {
    AUTO_ROUTING("auto"),
    MODEL_PROVIDER("model-provider"),
    MODEL_CHOICE("model-choice");

    private final String mText;
    private static final Map<String, GlooRoutingMode> mlookup = new HashMap<String, GlooRoutingMode>();

    static {
        for (GlooRoutingMode t : EnumSet.allOf(GlooRoutingMode.class))
            mlookup.put(t.getText(), t);
    }

    private GlooRoutingMode(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static GlooRoutingMode fromString(String text) {
        // Exact, case-sensitive match; null or unknown text gives null.
        return text != null ? mlookup.get(text) : null;
    }
}
