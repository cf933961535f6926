package org.renvaren.app.lib.dictionary.lexicon;

/**
 * A field that points to another item by reference id and relation type. It can also carry traits
 * and an untyped link object attached later.
 */
public class Relation extends Field
{
	private String mType;
	private String mRefId;
	private Traits mTraits;
	private Object mLink;

	public Relation(String refId, String relType)
	{
		mTraits = null;
		mLink = null;
		this.mRefId = refId;
		this.mType = relType;
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String type)
	{
		this.mType = type;
	}

	public String getRefId()
	{
		return mRefId;
	}

	public void setRefId(String refId)
	{
		this.mRefId = refId;
	}

	/**
	 * Creates an empty Traits on the first call, so reading through this getter also allocates;
	 * use hasTraits to test without allocating.
	 */
	public Traits getTraits()
	{
		if (mTraits == null)
		{
			mTraits = new Traits();
		}
		return mTraits;
	}

	public boolean hasTraits()
	{
		return (mTraits != null) && !mTraits.isEmpty();
	}

	public void setTraits(Traits traits)
	{
		this.mTraits = traits;
	}

	/**
	 * The link is a plain Object, so callers must cast it back to whatever type they stored with
	 * setLink.
	 */
	public Object getLink()
	{
		return mLink;
	}

	public void setLink(Object link)
	{
		this.mLink = link;
	}

	public boolean hasLink()
	{
		return mLink != null;
	}
}
