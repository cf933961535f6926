package org.renvaren.app.lib.scripture.parser.aquifer;

/**
 * The holder named in an Aquifer resource's copyright: a name and a web address.
 */
public class AquiferCopyrightHolder
{
	private String mName = "";
	private String mUrl = "";

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		// Null is stored as "", so getName never returns null.
		mName = (name != null) ? name : "";
	}

	public void setUrl(String url)
	{
		mUrl = (url != null) ? url : "";
	}
}
