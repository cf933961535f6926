/*
 * Lists the digit systems a number can be shown in, each tied to a display text, and converts
 * between constant and text. fromString resolves text through a map built once in the static
 * block. getStringList returns every text.
 */
package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum NumeralSystem {
    DEFAULT("Default"),
    BENGALI("Bengali"),
    DEVANAGARI("Devanagari"),
    EASTERN_ARABIC("Arabic"),
    GUJARARTI("Gujararti"),
    GURMUKHI("Gurmukhi"),
    KANNADA("Kannada"),
    KHMER("Khmer"),
    LAO("Lao"),
    LIMBU("Limbu"),
    MALAYALAM("Malayalam"),
    MONGOLIAN("Mongolian"),
    MYANMAR("Myanmar"),
    NKO("N'Ko"),
    ORIYA("Oriya"),
    PERSIAN("Persian"),
    TAMIL("Tamil"),
    TELUGU("Telugu"),
    THAI("Thai"),
    TIBETAN("Tibetan");

    private final String mText;

    NumeralSystem(String text){
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }
    private static final Map<String, NumeralSystem> mLookup = new HashMap<String, NumeralSystem>();

    static {
        for (NumeralSystem t : EnumSet.allOf(NumeralSystem.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Matches the text exactly and case-sensitively, not the constant name: "Arabic" gives
     * EASTER_ARABIC, while null or unknown text gives DEFAULT.
     */
    public static NumeralSystem fromString(String text) {
        NumeralSystem result = null;
        if (text != null) {
            result = mLookup.get(text);
        }
        if (result == null) {
            result = NumeralSystem.DEFAULT;
        }
        return result;
    }

    // get the texts of all enum values
    public static List<String> getStringList(){
        // EnumSet iterates in declaration order, so the list starts with "Default" and holds one
        // entry per constant.
        List<String> list = new ArrayList<String>();
        for (NumeralSystem t : EnumSet.allOf(NumeralSystem.class))
            list.add(t.getText());

        return list;
    }
}
