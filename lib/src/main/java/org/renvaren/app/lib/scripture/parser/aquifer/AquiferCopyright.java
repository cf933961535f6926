/*
 * Pairs a dates string (null stored as empty) with one holder object, which is created with the
 * instance and reached only through getHolder.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

public class AquiferCopyright
{
	private String mDates = "";
	private final AquiferCopyrightHolder mHolder = new AquiferCopyrightHolder();

	public String getDates()
	{
		return mDates;
	}

	public void setDates(String dates)
	{
		mDates = (dates != null) ? dates : "";
	}

	public AquiferCopyrightHolder getHolder()
	{
		return mHolder;
	}
}
