/*
 * Defines the fixed set of AI provider choices, each with a lowercase key for lookup and a display
 * name for people to read. A static map built once from every constant turns a key back into its
 * constant.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AIProviderService
{
    AERO ("aero", "AERO"),
    ANTHROPIC ("anthropic", "Anthropic Claude"),
    CHIPP ("chipp", "Chipp"),
    FIREWORKS ("fireworks", "Fireworks AI"),
    GEMINI ("gemini", "Google Gemini"),
    GLOO ("gloo", "Gloo AI"),
    GROQ ("groq", "Groq"),
    OPENAI ("openai", "OpenAI"),
    TOGETHER ("together", "Together AI"),
    XAI ("xai", "xAI Grok"),
    CUSTOM ("custom", "Custom Provider"),
    ;

    private final String mText;
    private final String mDisplayName;
    private AIProviderService(String text, String displayName) {
        this.mText = text;
        this.mDisplayName = displayName;
    }

    public String getText() {
        return this.mText;
    }

    public String getDisplayName() {
        return this.mDisplayName;
    }

    /**
     * Matches only the exact, case-sensitive key such as "gemini". A display name like "Google
     * Gemini", an unknown key and null all return null.
     */
    public static AIProviderService fromString(String text) {
        if (text != null) {
            return mLookup.get(text);
        }
        return null;
    }

    /**
     * Declared after the constants, so the static block below runs once all of them exist. Each
     * distinct key then maps to exactly one constant.
     */
    private static final Map<String, AIProviderService> mLookup = new HashMap<String, AIProviderService>();
    static {
        // populate hashmap
        for (AIProviderService t : EnumSet.allOf(AIProviderService.class))
            mLookup.put(t.getText(), t);
    }
}
