package org.renvaren.app.lib.scripture.parser.sfm;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The attributes of a USFM character marker (the part after '|', e.g. lemma="grace" strong="G5485")
 * or of a USX element (e.g. style="w" lemma="grace"). In USFM a value without a name, e.g.
 * "\w gracious|grace\w*", is the value of the marker's default attribute.
 */
public class SfmAttributes extends ArrayList<SfmAttribute> {
	/**
	 * Group 1 is a name of word characters and hyphens. The value must be in double quotes (group
	 * 2) or single quotes (group 3). An unquoted value never matches.
	 */
	private static final Pattern ATTRIBUTE_PATTERN =
			Pattern.compile("([\\w\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	public SfmAttributes(String input) {
		this(input, null);
	}

	/**
	 * @param input the attribute text; null or blank gives no attributes
	 * @param defaultAttribute the name given to a value that has no name; null if there is none
	 */
	public SfmAttributes(String input, String defaultAttribute) {
		if (input != null) {
			String text = input.trim();
			// A leading '|' is removed, so the USFM text can be passed with or without its bar.
			if (text.startsWith("|")) {
				text = text.substring(1).trim();
			}
			Matcher m = ATTRIBUTE_PATTERN.matcher(text);
			boolean found = false;
			while (m.find()) {
				found = true;
				// Only one of the two quote groups matches. Empty quotes give an empty value, not
				// null.
				String value = (m.group(2) != null) ? m.group(2) : m.group(3);
				add(new SfmAttribute(m.group(1), value));
			}
			// The default attribute is used only when no name="value" pair matched at all. For
			// example "|grace" with default "lemma" gives lemma="grace".
			if (!found && !text.isEmpty() && defaultAttribute != null) {
				add(new SfmAttribute(defaultAttribute, text));
			}
		}
	}

	public boolean hasAttribute(String name) {
		return getAttribute(name) != null;
	}

	/**
	 * @return the value of the named attribute, or null if it is absent
	 */
	public String getAttributeValue(String name) {
		return getAttributeValue(name, null);
	}

	public String getAttributeValue(String name, String defaultValue) {
		SfmAttribute attr = getAttribute(name);
		return (attr != null) ? attr.getValue() : defaultValue;
	}

	public boolean getAttributeBooleanValue(String name) {
		// An absent attribute reads as false. The trim lets " true " count. parseBoolean ignores
		// case.
		return Boolean.parseBoolean(getAttributeValue(name, "false").trim());
	}

	private SfmAttribute getAttribute(String name) {
		SfmAttribute result = null;
		// When a name occurs more than once, the first one wins.
		for (SfmAttribute attr : this) {
			if (attr.getName().equals(name)) {
				result = attr;
				break;
			}
		}
		return result;
	}
}
