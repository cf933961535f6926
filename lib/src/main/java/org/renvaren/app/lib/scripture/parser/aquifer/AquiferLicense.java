package org.renvaren.app.lib.scripture.parser.aquifer;

/**
 * One licence of an Aquifer resource, in one language: its name and web address.
 */
public class AquiferLicense
{
	private String mName = "";
	private String mUrl = "";

	public void setName(String name)
	{
		// Null is stored as "" for both the name and the address.
		mName = (name != null) ? name : "";
	}

	public void setUrl(String url)
	{
		mUrl = (url != null) ? url : "";
	}
}
