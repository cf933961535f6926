package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the location of each top-level entry element in the text of a LIFT file.
 */
class LiftEntryLocator
{
	private final String mXml;
	private int mPos;

	private LiftEntryLocator(String xml)
	{
		mXml = xml;
	}

	/**
	 * Find the locations of all top-level entry elements in the LIFT text.
	 * @return a list of [start, end) index arrays, or null if the text is not well-formed
	 */
	static List<int[]> locateEntries(String xml)
	{
		return new LiftEntryLocator(xml).scan();
	}

	private List<int[]> scan()
	{
		List<int[]> entryLocations = new ArrayList<>();
		String entryTag = LiftTag.ENTRY.getTag();
		// Depth counts open elements; the root is depth 1, so top-level entries are the children
		// opened at depth 1.
		int depth = 0;
		int entryStart = -1;
		boolean wellFormed = true;

		// The loop stops at the first malformed construct or when a close tag leaves depth
		// negative.
		for (; wellFormed && ((mPos = mXml.indexOf('<', mPos)) >= 0); wellFormed = wellFormed &&
			(depth >= 0))
		{
			int tagStart = mPos;

			// Comments, CDATA and processing instructions are checked before the general "<!"
			// case, since all of them start with it.
			if (mXml.startsWith("<!--", mPos))
			{
				wellFormed = skipPast("-->");
			}
			else if (mXml.startsWith("<![CDATA[", mPos))
			{
				wellFormed = skipPast("]]>");
			}
			else if (mXml.startsWith("<?", mPos))
			{
				wellFormed = skipPast("?>");
			}
			else if (mXml.startsWith("<!", mPos))
			{
				wellFormed = skipDeclaration();
			}
			else if (mXml.startsWith("</", mPos))
			{
				wellFormed = skipTag();
				// The depth check runs after the decrement: closing an entry returns depth to 1,
				// and mPos now sits just past its '>'.
				depth--;

				// The close tag of a top-level entry ends the entry
				if ((depth == 1) && (entryStart >= 0))
				{
					entryLocations.add(new int[] { entryStart, mPos });
					entryStart = -1;
				}
			}
			else
			{
				String tagName = readName(mPos + 1);

				wellFormed = skipTag();

				// After skipTag() mPos is one past '>', so mPos - 2 is the character before it,
				// for example the '/' in "<entry/>".
				boolean selfClosing = wellFormed && (mXml.charAt(mPos - 2) == '/');
				boolean entryTopLevel = (depth == 1) && tagName.equals(entryTag);

				if (entryTopLevel && selfClosing)
				{
					entryLocations.add(new int[] { tagStart, mPos });
				}
				else if (!selfClosing)
				{
					if (entryTopLevel)
						entryStart = tagStart;

					depth++;
				}
			}
		}

		// Null when any construct is unterminated or the tags do not balance back to depth 0.
		return (wellFormed && (depth == 0)) ? entryLocations : null;
	}

	/**
	 * Read the tag name starting at the given position.
	 * @param start index of the first character in the name
	 * @return the tag name
	 */
	private String readName(int start)
	{
		int end = start;

		while ((end < mXml.length()) && !isNameEnd(mXml.charAt(end)))
			end++;

		return mXml.substring(start, end);
	}

	private static boolean isNameEnd(char c)
	{
		// A name ends at whitespace, '>' or '/', so "<entry/>" and "<entry id=...>" both read as
		// "entry".
		return Character.isWhitespace(c) || (c == '>') || (c == '/');
	}

	/**
	 * Skip to the end of the tag starting at the current position, taking attribute
	 * values in quotes into account.
	 * @return true if a matching '>' was found
	 */
	private boolean skipTag()
	{
		boolean found = false;
		char quote = 0;
		int pos = mPos + 1;

		while (!found && (pos < mXml.length()))
		{
			char c = mXml.charAt(pos);

			// Inside a quoted attribute value a '>' does not end the tag.
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if ((c == '"') || (c == '\''))
			{
				quote = c;
			}
			else if (c == '>')
			{
				found = true;
			}

			pos++;
		}

		mPos = pos;

		return found;
	}

	/**
	 * Skip to the end of the markup declaration starting at the current position
	 * (e.g. a DOCTYPE declaration, possibly with an internal subset).
	 * @return true if a matching '>' was found
	 */
	private boolean skipDeclaration()
	{
		boolean found = false;
		int bracketDepth = 0;
		int pos = mPos + 2;

		while (!found && (pos < mXml.length()))
		{
			char c = mXml.charAt(pos);

			// Brackets track an internal subset, so a '>' inside "[...]" does not end the
			// declaration.
			if (c == '[')
				bracketDepth++;
			else if (c == ']')
				bracketDepth--;
			else if ((c == '>') && (bracketDepth <= 0))
				found = true;

			pos++;
		}

		mPos = pos;

		return found;
	}

	/**
	 * Skip to the end of the construct starting at the current position.
	 * @param terminator the end marker of the construct
	 * @return true if the terminator was found
	 */
	private boolean skipPast(String terminator)
	{
		int end = mXml.indexOf(terminator, mPos);

		if (end >= 0)
			mPos = end + terminator.length();
		else
			mPos = mXml.length();

		return end >= 0;
	}
}
