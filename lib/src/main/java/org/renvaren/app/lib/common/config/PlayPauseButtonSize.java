/*
 * Converts play/pause button size names to constants and back, using a map from each constant's
 * text that is built when the enum loads.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlayPauseButtonSize {
    NORMAL("normal"),
    LARGE("large");
    private final String mText;
    private static final Map<String, PlayPauseButtonSize> mlookup = new HashMap<String, PlayPauseButtonSize>();
    static {
        for (PlayPauseButtonSize t : EnumSet.allOf(PlayPauseButtonSize.class))
            mlookup.put(t.getText(), t);
    }
    private PlayPauseButtonSize(String text) {
        this.mText = text;
    }
    public String getText() {
        return this.mText;
    }
    /**
     * Matching is exact and case-sensitive: "large" finds LARGE, while "Large" or null returns
     * null.
     */
    public static PlayPauseButtonSize fromString(String text) {
        return text != null ? mlookup.get(text) : null;
    }
}
