/*
 * Describes one direction of a relation type: its name, the name seen from the other side (null
 * for one-way types), whether it links a group rather than a pair, and whether entries and senses
 * may be linked.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

public final class FlexRelationType {
    private final String mName;
    private final String mReverseName;
    private final boolean mGroup;
    private final boolean mEntries;
    private final boolean mSenses;

    FlexRelationType(String name, String reverseName, boolean group, boolean entries,
        boolean senses)
    {
        mName = name;
        mReverseName = reverseName;
        mGroup = group;
        mEntries = entries;
        mSenses = senses;
    }

    public String getName()
    {
        return mName;
    }
    public String getReverseName()
    {
        return mReverseName;
    }
    public boolean isGroup()
    {
        return mGroup;
    }
    public boolean allowsEntries()
    {
        return mEntries;
    }
    public boolean allowsSenses()
    {
        return mSenses;
    }
}
