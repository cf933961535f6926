/*
 * Parses one SFM line into a backslash marker and its text; instances are immutable and are built
 * only through fromText.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

public final class ToolboxLine
{
	// ------------------------------------------------------------------------------------
	// Member variables
	// ------------------------------------------------------------------------------------

	private final String mMarker;
	private final String mText;

	// ------------------------------------------------------------------------------------
	// Member functions
	// ------------------------------------------------------------------------------------

	private ToolboxLine(String sMarker, String sText)
	{
		mMarker = sMarker;
		mText = sText;
	}

	public String getMarker()
	{
		return mMarker;
	}

	public String getText()
	{
		return mText;
	}

	// ------------------------------------------------------------------------------------
	// Static functions
	// ------------------------------------------------------------------------------------

	public static ToolboxLine fromText(String sLine)
	{
		ToolboxLine field = null;
		// Needs a leading backslash and at least one more character; any other line yields null.
		if (sLine != null && sLine.startsWith("\\") && sLine.length() > 1)
		{
			int nTextStart = 1;
			// The marker runs from after the backslash up to the first whitespace. Example: "\lx
			// dog " gives marker "lx" and text "dog", while "\ dog" yields null because the marker
			// would be empty.
			while (nTextStart < sLine.length() &&
				!Character.isWhitespace(sLine.charAt(nTextStart)))
			{
				nTextStart++;
			}
			if (nTextStart > 1)
			{
				String sMarker = sLine.substring(1, nTextStart);
				// The marker keeps its case. The text is trimmed, or is "" when the line holds
				// only a marker.
				String sText = nTextStart < sLine.length() ? sLine.substring(nTextStart).trim() : "";
				field = new ToolboxLine(sMarker, sText);
			}
		}
		return field;
	}
}
