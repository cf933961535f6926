/*
 * Lists the AI services the app can be set up to use, each with a lowercase key and a label, and
 * maps a key back to its constant.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AIProviderService {
    OPENAI("openai", "OpenAI"),
    ANTHROPIC("anthropic", "Anthropic Claude"),
    FIREWORKS("fireworks", "Fireworks AI"),
    GEMINI("gemini", "Google Gemini"),
    GROQ("groq", "Groq"),
    TOGETHER("together", "Together AI"),
    XAI("xai", "xAI Grok"),
    CUSTOM("custom", "Custom Provider");

    private final String mText;
    private final String mDisplayName;
    /**
     * The static block below fills this map, and it runs after this initializer because static
     * members initialize in textual order; only the lowercase keys are stored.
     */
    private static final Map<String, AIProviderService> mLookup = new HashMap<String, AIProviderService>();

    AIProviderService(String text, String displayName) {
        mText = text;
        mDisplayName = displayName;
    }

    static
    {
        for (AIProviderService t : EnumSet.allOf(AIProviderService.class))
        {
            mLookup.put(t.getText(), t);
        }
    }


    public String getText() { return mText; }
    public String getDisplayName() { return mDisplayName; }
    /**
     * The key must match exactly and case counts, so "openai" gives OPENAI, while "OpenAI" or null
     * gives null.
     */
    public static AIProviderService fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
