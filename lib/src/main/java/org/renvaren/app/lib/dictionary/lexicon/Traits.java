/*
 * A list of traits with lookup by name that ignores case.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

public class Traits extends ArrayList<Trait>
{
	/**
	 * Returns the value of the last matching trait, or "" when none matches.
	 */
	public String getValue(String name)
	{
		String result = "";
		
		for (Trait v : this)
		{
			if (v.getName().equalsIgnoreCase(name))
			{
				result = v.getValue();
			}
		}
		
		return result;
	}
}
