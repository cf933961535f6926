/*
 * Lists how a resource block is shown and converts between each mode and the text stored in
 * features. A lookup map from text to mode is filled once, when the class loads.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceBlockDisplayMode {
    DEFAULT("default"),
    COLLAPSIBLE("collapsible"),
    ALWAYS_OPEN("always-open");

    private static final Map<String, ResourceBlockDisplayMode> mLookup =
        new HashMap<String, ResourceBlockDisplayMode>();

    static {
        for (ResourceBlockDisplayMode t : EnumSet.allOf(ResourceBlockDisplayMode.class))
            mLookup.put(t.getText(), t);
    }

    private final String mText;

    ResourceBlockDisplayMode(final String text) {
        mText = text;
    }
    public String getText() {
        return mText;
    }
    /**
     * Returns null for null or unrecognized text, so callers supply their own fallback.
     */
    public static ResourceBlockDisplayMode fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }

    public boolean isCollapsible() {
        return this == COLLAPSIBLE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
