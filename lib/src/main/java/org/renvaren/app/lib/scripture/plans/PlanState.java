/*
 * Gives each plan state a lowercase text name and resolves names back to states through a map
 * built once when the enum loads.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanState
{
    AVAILABLE ("available"),
    STARTED ("started"),
    COMPLETED ("completed"),
    STOPPED ("stopped");

    private final String mText;
    PlanState(String text)
    {
        mText = text;
    }
    public String getText() { return mText; }

    private static final Map<String, PlanState> mLookup = new HashMap<>();
    static
    {
        for (PlanState t : EnumSet.allOf(PlanState.class))
            mLookup.put(t.getText(), t);
    }
    /**
     * Lookup is case-sensitive, so "Started" yields null, as does null input.
     */
    public static PlanState fromString(String text)
    {
        return (text != null) ? mLookup.get(text) : null;
    }
};
