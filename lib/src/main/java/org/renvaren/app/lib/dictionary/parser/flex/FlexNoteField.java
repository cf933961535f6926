/*
 * Pairs each LIFT note type with the name of the FieldWorks field that stores it, and looks up
 * either side by exact, case-sensitive match.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.List;

public enum FlexNoteField
{
    GENERAL("general-note", "GeneralNote"),
    PHONOLOGY("phonology", "PhonologyNote"),
    SOCIOLINGUISTICS("sociolinguistics", "SocioLinguisticsNote"),
    GRAMMAR("grammar", "GrammarNote"),
    SEMANTICS("semantics", "SemanticsNote"),
    ENCYCLOPEDIC("encyclopedic", "EncyclopedicInfo"),
    RESTRICTIONS("restrictions", "Restrictions");

    static final String OWNER_CLASS = "LexSense";

    private final String mLiftType;
    private final String mFieldName;

    FlexNoteField(String liftType, String fieldName)
    {
        mLiftType = liftType;
        mFieldName = fieldName;
    }

    public String getLiftType()
    {
        return mLiftType;
    }

    public String getFieldName()
    {
        return mFieldName;
    }

    /**
     * Returns null when no constant has this type; a null argument also gives null, since equals
     * on a string returns false for null.
     */
    public static FlexNoteField fromLiftType(String liftType)
    {
        FlexNoteField result = null;
        for (FlexNoteField field : values())
        {
            if (field.mLiftType.equals(liftType))
                result = field;
        }
        return result;
    }

    public static FlexNoteField fromFieldName(String fieldName)
    {
        FlexNoteField result = null;
        for (FlexNoteField field : values())
        {
            if (field.mFieldName.equals(fieldName))
                result = field;
        }
        return result;
    }

    /**
     * Lists the types in declaration order, general-note first.
     */
    public static List<String> getLiftTypes()
    {
        List<String> result = new ArrayList<String>();
        for (FlexNoteField field : values())
            result.add(field.mLiftType);
        return result;
    }
}
