/*
 * Describes a FieldWorks object to be created, with its class, guid, owner guid and an ordered
 * list of fields. Each add method returns the object so calls can be chained; addReference inserts
 * a new field by name order, while the other add methods append at the end.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One newly generated FieldWorks object. */
final class FlexNewObject
{
    enum Kind
    {
        REFERENCES,
        UNICODE,
        VALUE
    }

    /**
     * The kind decides which member carries data: mReferences for REFERENCES, mTexts for UNICODE
     * and mValue for VALUE; mType is empty for the latter two.
     */
    static final class Field
    {
        final String mName;
        final Kind mKind;
        final String mType;
        final List<String> mReferences = new ArrayList<String>();
        final Map<String, String> mTexts = new LinkedHashMap<String, String>();
        String mValue;

        Field(String name, Kind kind, String type)
        {
            mName = name;
            mKind = kind;
            mType = type;
        }
    }

    final String mClassName;
    final String mGuid;
    final String mOwnerGuid;
    final List<Field> mFields = new ArrayList<Field>();

    FlexNewObject(String className, String guid, String ownerGuid)
    {
        mClassName = className;
        mGuid = guid;
        mOwnerGuid = ownerGuid;
    }

    FlexNewObject addReferences(String name, String type, List<String> guids)
    {
        Field field = new Field(name, Kind.REFERENCES, type);
        field.mReferences.addAll(guids);
        mFields.add(field);
        return this;
    }

    FlexNewObject addReference(String name, String type, String guid)
    {
        // Scans from the end so that found ends as the earliest field with this name and position
        // as the earliest field whose name sorts after it. With fields A, C, D and name B, D sets
        // position to 2, C sets it to 1 and A leaves it, so B goes in at index 1.
        Field found = null;
        int position = mFields.size();
        for (int i = mFields.size() - 1; i >= 0; i--)
        {
            int comparison = mFields.get(i).mName.compareTo(name);
            if (comparison == 0)
                found = mFields.get(i);
            else if (comparison > 0)
                position = i;
        }
        if (found == null)
        {
            found = new Field(name, Kind.REFERENCES, type);
            mFields.add(position, found);
        }
        // A later reference under an existing name joins that field and keeps its original type.
        found.mReferences.add(guid);
        return this;
    }

    FlexNewObject addUnicode(String name, Map<String, String> texts)
    {
        Field field = new Field(name, Kind.UNICODE, "");
        field.mTexts.putAll(texts);
        mFields.add(field);
        return this;
    }

    FlexNewObject addValue(String name, String value)
    {
        Field field = new Field(name, Kind.VALUE, "");
        field.mValue = value;
        mFields.add(field);
        return this;
    }
}
