/*
 * Names the page transform styles and converts between each constant and its lowercase, hyphenated
 * text form through a static lookup map.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PageTransformType {
    SLIDE("slide"),
    DEPTH("depth"),
    FLOW("flow"),
    SLIDE_OVER("slide-over"),
    ZOOM("zoom"),
    FADE("fade");

    private String mText;
    private static final Map<String, PageTransformType> mlookup = new HashMap<String, PageTransformType>();

    static {
        for (PageTransformType t : EnumSet.allOf(PageTransformType.class))
            mlookup.put(t.getText(), t);
    };

    private PageTransformType(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Returns null for both a null name and an unknown one; matching is exact, so "Slide" finds
     * nothing.
     */
    public static PageTransformType fromString(String text) {
        return text != null ? mlookup.get(text) : null;
    }
}
