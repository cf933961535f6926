package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum SourceType
{
    LIFT("lift"),
    FLEX_XHTML("flex-xhtml");


    // Lastly, here's how we lookup and return the matching enum using a string:
    private final String mText;
    SourceType(final String text) {
        this.mText = text;
    }
    public String getText() { return mText; }
    private static final Map<String, SourceType> mLookup = new HashMap<String, SourceType>();
    static {
        for (SourceType t : EnumSet.allOf(SourceType.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Returns null for null or unknown text. Case must match exactly, unlike getFromFilename.
     */
    public static SourceType fromString(String text) {
        return (text != null ? mLookup.get(text) : null);
    }


    // Determines the source type from the file name extension (defaults to LIFT)
    public static SourceType getFromFilename(String filename) {
        SourceType type = SourceType.LIFT;
        String ext = StringUtils.getFilenameExt(filename);
        if (ext.equalsIgnoreCase("lift"))
            type = SourceType.LIFT;
        else if (ext.equalsIgnoreCase("xhtml"))
            type = SourceType.FLEX_XHTML;
        return type;
    }

}
