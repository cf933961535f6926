/*
 * Immutable key that locates one text in an entry: its kind, sense index, example index, field or
 * note type and language. Each factory method checks the kind against what that location allows,
 * throws IllegalArgumentException otherwise, and sets unused indexes to -1. A variant keeps its
 * index in the example slot. equals and hashCode cover all six fields, so paths work as map keys,
 * and withIndexes gives a copy with new indexes.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.Objects;

public final class LiftTextPath
{
    private final String mEntryId;
    private final LiftTextKind mKind;
    private final int mSenseIndex;
    /**
     * Also holds the variant index when the kind is VARIANT.
     */
    private final int mExampleIndex;
    private final String mLanguage;
    private final String mFieldType;

    /**
     * Note that fieldType comes before language here, unlike in the factory methods.
     */
    private LiftTextPath(String entryId, LiftTextKind kind, int senseIndex, int exampleIndex,
            String fieldType, String language)
    {
        mEntryId = entryId;
        mKind = kind;
        mSenseIndex = senseIndex;
        mExampleIndex = exampleIndex;
        mFieldType = fieldType;
        mLanguage = language;
    }

    public static LiftTextPath forEntry(String entryId, LiftTextKind kind, String language)
    {
        // Accepts only kinds that are entry-level and carry no type.
        if (kind.isEntryLevel() && !kind.hasType())
            return new LiftTextPath(entryId, kind, -1, -1, null, language);

        throw new IllegalArgumentException("Not an entry-level text kind: " + kind);
    }

    public static LiftTextPath forSense(String entryId, LiftTextKind kind, int senseIndex,
            String language)
    {
        // Only these three kinds are allowed at sense level.
        if ((kind == LiftTextKind.GLOSS) || (kind == LiftTextKind.DEFINITION)
                || (kind == LiftTextKind.REVERSAL))
            return new LiftTextPath(entryId, kind, senseIndex, -1, null, language);

        throw new IllegalArgumentException("Not a sense-level text kind: " + kind);
    }

    public static LiftTextPath forExample(String entryId, LiftTextKind kind, int senseIndex,
            int exampleIndex, String language)
    {
        if (kind.isExampleLevel() && !kind.isField())
            return new LiftTextPath(entryId, kind, senseIndex, exampleIndex, null, language);

        throw new IllegalArgumentException("Not an example-level text kind: " + kind);
    }

    public static LiftTextPath forVariant(String entryId, int variantIndex, String language)
    {
        // No kind check here; forVariant("e1", 2, "en") gives sense -1 and example 2, which
        // getVariantIndex returns.
        return new LiftTextPath(entryId, LiftTextKind.VARIANT, -1, variantIndex, null, language);
    }

    public static LiftTextPath forField(String entryId, LiftTextKind kind, int senseIndex,
            int exampleIndex, String fieldType, String language)
    {
        // A null or empty field type is rejected; with sense 3 and example 4, an entry field keeps
        // -1/-1, an example field 3/4, any other field 3/-1.
        if (kind.isField() && (fieldType != null) && !fieldType.isEmpty()) {
            // Only reset indexes that this field makes no use of: an entry-level
            // field has no sense, and only an example field has an example.
            final int sense = (kind == LiftTextKind.ENTRY_FIELD) ? -1 : senseIndex;
            final int example = (kind == LiftTextKind.EXAMPLE_FIELD) ? exampleIndex : -1;
            return new LiftTextPath(entryId, kind, sense, example, fieldType, language);
        }

        throw new IllegalArgumentException("Not a field kind with a type: " + kind + " " + fieldType);
    }

    public static LiftTextPath forNote(String entryId, LiftTextKind kind, int senseIndex,
            String noteType, String language)
    {
        if (!kind.isNote())
            throw new IllegalArgumentException("Not a note kind: " + kind);

        // Only an entry-level note has no owning sense; any other keeps the owning sense.
        final int sense = (kind == LiftTextKind.ENTRY_NOTE) ? -1 : senseIndex;
        // A null note type becomes "", so null and empty types give equal paths.
        return new LiftTextPath(entryId, kind, sense, -1, (noteType != null) ? noteType : "", language);
    }

    public String getEntryId()
    {
        return mEntryId;
    }

    LiftTextPath withIndexes(int senseIndex, int exampleIndex)
    {
        // No checks: the indexes are taken as given, even where a factory would have reset them to
        // -1.
        return new LiftTextPath(mEntryId, mKind, senseIndex, exampleIndex, mFieldType, mLanguage);
    }

    public LiftTextKind getKind()
    {
        return mKind;
    }

    public int getSenseIndex()
    {
        return mSenseIndex;
    }

    public int getExampleIndex()
    {
        return mExampleIndex;
    }

    public int getVariantIndex()
    {
        // Any kind other than VARIANT gives -1, even when the example slot is set.
        return (mKind == LiftTextKind.VARIANT) ? mExampleIndex : -1;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public String getFieldType()
    {
        return mFieldType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof LiftTextPath)) {
            return false;
        }

        final LiftTextPath other = (LiftTextPath)obj;
        return (mSenseIndex == other.mSenseIndex) && (mExampleIndex == other.mExampleIndex)
                && (mKind == other.mKind) && Objects.equals(mFieldType, other.mFieldType)
                && Objects.equals(mEntryId, other.mEntryId)
                && Objects.equals(mLanguage, other.mLanguage);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mEntryId, mKind, mSenseIndex, mExampleIndex, mFieldType, mLanguage);
    }

    @Override
    public String toString()
    {
        // Format is entry/kind/sense/example/type/language, with -1 for unused indexes and "null"
        // for no type.
        return mEntryId + "/" + mKind + "/" + mSenseIndex + "/" + mExampleIndex + "/" + mFieldType
                + "/" + mLanguage;
    }
}
