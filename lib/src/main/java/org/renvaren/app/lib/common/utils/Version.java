/*
 * Splits a dotted version string into three public integers, major, minor and release, that
 * callers read directly.
 */
package org.renvaren.app.lib.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version
{
	public int majorVersion;
	public int minorVersion;
	public int releaseVersion;

	public Version(String versionStr)
	{
		// Parse the version string into major, minor, release versions
		Pattern p = Pattern.compile("([0-9]*)[.]?([0-9]*)[.]?([0-9]*)", 0);
		Matcher m = p.matcher(versionStr);
		if (m.find())
		{
			// For "2.5.1" the groups are "2", "5" and "1", giving 2, 5 and 1; each group goes to
			// parseToInt with 0 as its fallback.
			majorVersion = StringUtils.parseToInt(m.group(1), 0);
			minorVersion = StringUtils.parseToInt(m.group(2), 0);
			releaseVersion = StringUtils.parseToInt(m.group(3), 0);
		}
		else
		{
			// Set to version 1.0.0
			majorVersion = 1;
			minorVersion = 0;
			releaseVersion = 0;
		}
	}
}
