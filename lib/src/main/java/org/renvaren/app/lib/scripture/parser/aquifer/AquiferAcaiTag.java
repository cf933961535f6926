/*
 * Holds one tag entry from a content item's associations: an id, a type, a float confidence, a
 * match method and a preferred label. Each string setter turns null into an empty string, so the
 * string getters never return null. Confidence starts at 0 and is stored exactly as given.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

public class AquiferAcaiTag
{
	private String mId = "";
	private String mType = "";
	private float mConfidence = 0;
	private String mMatchMethod = "";
	private String mPreferredLabel = "";

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = (id != null) ? id : "";
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String type)
	{
		mType = (type != null) ? type : "";
	}

	public float getConfidence()
	{
		return mConfidence;
	}

	public void setConfidence(float confidence)
	{
		mConfidence = confidence;
	}

	public String getMatchMethod()
	{
		return mMatchMethod;
	}

	public void setMatchMethod(String matchMethod)
	{
		mMatchMethod = (matchMethod != null) ? matchMethod : "";
	}

	public String getPreferredLabel()
	{
		return mPreferredLabel;
	}

	public void setPreferredLabel(String preferredLabel)
	{
		mPreferredLabel = (preferredLabel != null) ? preferredLabel : "";
	}
}
