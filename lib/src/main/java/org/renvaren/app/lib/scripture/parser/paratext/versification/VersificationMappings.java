package org.renvaren.app.lib.scripture.parser.paratext.versification;

import java.util.ArrayList;

/**
 * A list of verse mappings, e.g. those of one book.
 */
public class VersificationMappings extends ArrayList<VersificationMapping> {

	/**
	 * Adds all the mappings of another list.
	 */
	public void add(VersificationMappings mappings) {
		// Overloads ArrayList.add by parameter type, so passing a VersificationMappings appends
		// each of its mappings in order. Duplicates are kept.
		addAll(mappings);
	}
}
