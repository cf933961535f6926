/*
 * Immutable record of one sense's traits before and after a change. The constructor is
 * package-private and copies both lists into read-only lists, so later changes to the caller's
 * lists don't show here and the getters return the copies.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LiftTraitChange
{
    private final String mEntryId;
    private final int mSenseIndex;
    private final List<LiftTrait> mOriginalTraits;
    private final List<LiftTrait> mUpdatedTraits;

    LiftTraitChange(String entryId, int senseIndex, List<LiftTrait> originalTraits,
            List<LiftTrait> updatedTraits)
    {
        mEntryId = entryId;
        mSenseIndex = senseIndex;
        // A null list makes the ArrayList copy throw NullPointerException.
        mOriginalTraits = Collections.unmodifiableList(new ArrayList<>(originalTraits));
        mUpdatedTraits = Collections.unmodifiableList(new ArrayList<>(updatedTraits));
    }

    public String getEntryId()
    {
        return mEntryId;
    }

    public int getSenseIndex()
    {
        return mSenseIndex;
    }

    public List<LiftTrait> getOriginalTraits()
    {
        return mOriginalTraits;
    }

    public List<LiftTrait> getUpdatedTraits()
    {
        return mUpdatedTraits;
    }
}
