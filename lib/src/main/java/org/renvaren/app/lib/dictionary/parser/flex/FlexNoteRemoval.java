package org.renvaren.app.lib.dictionary.parser.flex;

/** Represents a note field that should no longer exist in FieldWorks. */
public final class FlexNoteRemoval
{
    private final String mObjectId;
    private final String mFieldName;

    public FlexNoteRemoval(String objectId, String fieldName)
    {
        mObjectId = objectId;
        mFieldName = fieldName;
    }

    public String getObjectId()
    {
        return mObjectId;
    }

    public String getFieldName()
    {
        return mFieldName;
    }
}
