/*
 * A list of Arclight languages that sorts itself in place by name, comparing the names with
 * accents stripped.
 */
package org.renvaren.app.lib.common.video;

import java.util.ArrayList;
import java.util.Comparator;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ArclightLanguages extends ArrayList<ArclightLanguage>
{
	public void sort()
	{
		// Create a comparator to sort alphabetically by name
		Comparator<ArclightLanguage> comparator = new Comparator<ArclightLanguage>()
		{
			@Override
			public int compare(ArclightLanguage lang1, ArclightLanguage lang2)
			{
				String name1 = StringUtils.stripAccents(lang1.getName());
				String name2 = StringUtils.stripAccents(lang2.getName());
				// String.compareTo compares character codes, so case matters: "Zulu" sorts before
				// "afrikaans".
				return name1.compareTo(name2);
			}
		};
		sort(comparator);
	}
}
