package org.renvaren.app.lib.scripture.parser.paratext.booknames;

import java.util.HashMap;

import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;

/**
 * The book names read from the BookNames.xml files of Paratext project folders, by folder, so each
 * file is read once.
 */
public class BookNamesItems extends HashMap<String, DblBookNames> {

	/**
	 * Returns null for a folder that has not been read yet. Keys are compared exactly, so a folder
	 * must always be given with the same spelling.
	 */
	public DblBookNames getBookNames(String folder) {
		return get(folder);
	}

	public void addItem(String folder, DblBookNames bookNames) {
		put(folder, bookNames);
	}
}
