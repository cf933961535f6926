package org.renvaren.app.lib.dictionary.parser.flex;

/**
 * Represents a desired FieldWorks morph type for the unambiguous lexical allomorph of a FLEx entry.
 */
public final class FlexMorphTypeUpdate
{
    private final String mEntryId;
    private final String mMorphType;

    /**
     * A null morph type becomes empty, which the update filter reads as removing the morph type.
     */
    public FlexMorphTypeUpdate(String entryId, String morphType)
    {
        mEntryId = entryId;
        mMorphType = morphType != null ? morphType : "";
    }

    public String getEntryId()
    {
        return mEntryId;
    }

    public String getMorphType()
    {
        return mMorphType;
    }
}
