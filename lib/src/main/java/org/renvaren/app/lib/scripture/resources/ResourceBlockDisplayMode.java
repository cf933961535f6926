/*
 * Maps display mode names for resource blocks to constants through a static lookup map, and offers
 * checks for the collapsible and default modes.
 */
package org.renvaren.app.lib.scripture.resources;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ResourceBlockDisplayMode {
    DEFAULT ("default"),
    COLLAPSIBLE ("collapsible"),
    ALWAYS_OPEN ("always-open");

    private final String mText;
    ResourceBlockDisplayMode(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, ResourceBlockDisplayMode> mLookup = new HashMap<>();
    static {
        for (ResourceBlockDisplayMode t : EnumSet.allOf(ResourceBlockDisplayMode.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Null or unmatched text gives null, so callers should check the result before using the
     * instance helpers below.
     */
    public static ResourceBlockDisplayMode fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }

    public boolean isCollapsible() { return this == COLLAPSIBLE; }
    public boolean isDefault() { return this == DEFAULT; }
}
