/*
 * Lists the kinds of video that can be added, each with a short text code, and maps a code back to
 * its constant through a table that is filled once when the class loads.
 */
package org.renvaren.app.builder.common.dialog.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Specifies the type of video to add. */
public enum AddVideoType {

    MP4_FILES("mp4"),
    ONLINE("online"),
    JESUS_FILM_CLIPS("jf-clips"),
    GOSPEL_FILM_CLIPS("gf-clips");

    private final String mText;
    private static final Map<String, AddVideoType> mlookup = new HashMap<String, AddVideoType>();
    static
    {
        for (AddVideoType t : EnumSet.allOf(AddVideoType.class))
            mlookup.put(t.getText(), t);
    }

    private AddVideoType (String text) {
        mText = text;
    }


    public String getText() {
        return mText;
    }

    public static AddVideoType fromString(String text)
    {
        // An unknown code and null both give null, so callers must check the result.
        return text != null ? mlookup.get(text) : null;
    }

}
