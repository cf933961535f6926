/*
 * Maps each supported media type to its MIME string and keeps a static map for the reverse lookup
 * used when reading manifest items.
 */
package org.renvaren.app.lib.common.writer.epub;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the mime types supported by an Epub 3 Content.opf file.
 */
public enum EpubMediaType {
    NONE(""),
    AUDIO_MP3("audio/mpeg"),
    FONT_TTF("application/vnd.ms-opentype"),
    FONT_WOFF("application/font-woff"),
    IMAGE_JPG("image/jpeg"),
    IMAGE_PNG("image/png"),
    XHTML("application/xhtml+xml"),
    SMIL_AUDIO_TIMINGS("application/smil+xml"),
    STYLESHEET_CSS("text/css"),
    TABLE_OF_CONTENTS("application/x-dtbncx+xml");

    EpubMediaType(String type) {
        mType = type;
    }

    public String getMimeType() {
        return mType;
    }

    /**
     * A null argument gives NONE, and the empty string also maps to NONE, but any string not in
     * the table yields null; for example, fromString("text/plain") returns null.
     */
    public static EpubMediaType fromString(String type) {
        return (type != null) ? mLookup.get(type) : NONE;
    }

    private String mType;

    private static final Map<String, EpubMediaType> mLookup = new HashMap<String, EpubMediaType>();

    // Populate the reverse lookup with the values in this enum.
    static {
        for (EpubMediaType t : EnumSet.allOf(EpubMediaType.class)) {
            mLookup.put(t.getMimeType(), t);
        }
    }
}
