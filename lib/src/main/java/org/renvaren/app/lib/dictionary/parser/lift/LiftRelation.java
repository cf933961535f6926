package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * A relation of a LIFT entry or sense: its type and the id of the entry or sense it refers to.
 */
public class LiftRelation
{
	private final String mType;
	private final String mRef;

	/**
	 * Type and ref are stored as given; neither is checked.
	 */
	public LiftRelation(String type, String ref)
	{
		mType = type;
		mRef = ref;
	}

	public String getType()
	{
		return mType;
	}

	public String getRef()
	{
		return mRef;
	}
}
