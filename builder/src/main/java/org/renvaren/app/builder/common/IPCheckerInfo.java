package org.renvaren.app.builder.common;

/**
 * A licensed text found by an IP check: its name, copyright and the licence key it needs.
 */
public class IPCheckerInfo {
	/**
	 * Each value is null until it is set.
	 */
	private String mName;
	private String mCopyright;
	private String mKey;

	public String getName() { return mName; }
	public void setName(String name) { mName = name; }

	public String getCopyright() { return mCopyright; }
	public void setCopyright(String copyright) { mCopyright = copyright; }

	public String getKey() { return mKey; }
	public void setKey(String key) { mKey = key; }
}
