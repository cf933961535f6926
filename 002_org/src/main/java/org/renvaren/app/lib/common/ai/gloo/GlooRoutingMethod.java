/*
 * Two-way mapping between routing-method constants and their text. GlooChatRequest passes its
 * feature value through fromString and chooses auto routing, a model family or a named model from
 * the result.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMethod {
    AUTO_ROUTING("auto"),
    MODEL_FAMILY("model-family"),
    MODEL_CHOICE("model-choice");

    private final String mText;
    private static final Map<String, GlooRoutingMethod> mlookup = new HashMap<String, GlooRoutingMethod>();

    static {
        for (GlooRoutingMethod t : EnumSet.allOf(GlooRoutingMethod.class))
            mlookup.put(t.getText(), t);
    }

    private GlooRoutingMethod(final String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static GlooRoutingMethod fromString(String text) {
        // Unknown or null text gives null, which GlooChatRequest treats as auto routing.
        return text != null ? mlookup.get(text) : null;
    }
}
