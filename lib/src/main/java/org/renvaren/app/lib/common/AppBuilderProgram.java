/*
 * Names the four builder programs by abbreviation and full name, and resolves either form back to
 * its constant.
 */
package org.renvaren.app.lib.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AppBuilderProgram {
    SAB("SAB", "Scripture App Builder"),
    RAB("RAB", "Reading App Builder"),
    DAB("DAB", "Dictionary App Builder"),
    KAB("KAB", "Keyboard App Builder");

    private final String mProgramAbbrev;
    private final String mProgramName;

    private static final Map<String, AppBuilderProgram> lookup = new HashMap<String, AppBuilderProgram>();

    AppBuilderProgram(String abbrev, String name) {
        mProgramAbbrev = abbrev;
        mProgramName = name;
    }

    /**
     * Each program is registered under both of its strings, so fromString("DAB") and
     * fromString("Dictionary App Builder") both give DAB. Matching is case-sensitive, so "dab"
     * gives null, and so does a null argument.
     */
    static
    {
        for (AppBuilderProgram t : EnumSet.allOf(AppBuilderProgram.class))
        {
            lookup.put(t.getProgramAbbrev(), t);
            lookup.put(t.getProgramName(), t);
        }
    }

    public String getProgramAbbrev() { return mProgramAbbrev; }
    public String getProgramName() { return mProgramName; }

    public static AppBuilderProgram fromString(String text) {
        return text != null ? lookup.get(text) : null;
    }
}
