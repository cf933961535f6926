/*
 * Immutable record of one relation, from a source id to a target id with a relation type, plus a
 * flag telling whether it was added; the values are stored as given.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

public final class LiftRelationChange
{
    private final String mSourceId;
    private final String mType;
    private final String mTargetId;
    private final boolean mAdded;

    public LiftRelationChange(String sourceId, String type, String targetId, boolean added)
    {
        mSourceId = sourceId;
        mType = type;
        mTargetId = targetId;
        mAdded = added;
    }

    public String getSourceId()
    {
        return mSourceId;
    }

    public String getType()
    {
        return mType;
    }

    public String getTargetId()
    {
        return mTargetId;
    }

    public boolean isAdded()
    {
        return mAdded;
    }
}
