/*
 * Holds one requested reversal edit: a sense id, a writing system and a new value.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

public final class FlexReversalChange {
    private final String mSenseId;
    private final String mWritingSystem;
    private final String mValue;

    /**
     * The value is stored only after FlexTextUpdate.normalize, so getValue returns the normalized
     * form.
     */
    public FlexReversalChange(String senseId, String writingSystem, String value)
    {
        mSenseId = senseId;
        mWritingSystem = writingSystem;
        mValue = FlexTextUpdate.normalize(value);
    }

    public String getSenseId()
    {
        return mSenseId;
    }
    public String getWritingSystem()
    {
        return mWritingSystem;
    }
    public String getValue()
    {
        return mValue;
    }
}
