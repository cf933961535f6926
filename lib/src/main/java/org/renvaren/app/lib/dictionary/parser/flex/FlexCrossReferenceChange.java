package org.renvaren.app.lib.dictionary.parser.flex;

/**
 * A cross-reference (lexical relation) of the given type added or removed between two
 * FieldWorks entries or senses.
 */
public final class FlexCrossReferenceChange
{
	private final String mSourceId;
	private final String mType;
	private final String mTargetId;
	/**
	 * True when the relation is added, false when it is removed; the other fields name the
	 * relation either way.
	 */
	private final boolean mAdded;

	public FlexCrossReferenceChange(String sourceId, String type, String targetId, boolean added)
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
