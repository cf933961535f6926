/*
 * Lists the play/pause button styles and maps their hyphenated text names, such as
 * "filled-circle", to constants through a static lookup.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlayPauseButtonStyle {
    ARROW("arrow"),
    FILLED_CIRCLE("filled-circle"),
    OUTLINE_CIRCLE("outline-circle");
    private final String mText;
    private static final Map<String, PlayPauseButtonStyle> mlookup = new HashMap<String, PlayPauseButtonStyle>();
    static {
        for (PlayPauseButtonStyle t : EnumSet.allOf(PlayPauseButtonStyle.class))
            mlookup.put(t.getText(), t);
    }
    private PlayPauseButtonStyle(String text) {
        this.mText = text;
    }
    public String getText() {
        return this.mText;
    }
    /**
     * Yields null for a null name or for any text that is not among the three registered names.
     */
    public static PlayPauseButtonStyle fromString(String text) {
        return text != null ? mlookup.get(text) : null;
    }
}
