/*
 * A list of book names that hands out new entries and looks them up. addBookName appends an empty
 * DblBookName that the caller then fills. The lookups scan in list order and return the first
 * match, or null when none matches.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

import java.util.ArrayList;

/**
 * The book names listed in DBL metadata or a Paratext BookNames.xml file.
 */
public class DblBookNames extends ArrayList<DblBookName> {

	/**
	 * The new name is already in the list when it is returned, so filling it afterwards changes
	 * the stored entry.
	 */
	public DblBookName addBookName() {
		DblBookName bookName = new DblBookName();
		add(bookName);
		return bookName;
	}

	public DblBookName getFromCode(String code) {
		DblBookName result = null;
		for (DblBookName bookName : this) {
			// Codes are compared ignoring case, so a lower-case book code finds an upper-case one.
			if (bookName.getCode() != null && bookName.getCode().equalsIgnoreCase(code)) {
				result = bookName;
				break;
			}
		}
		return result;
	}

	public DblBookName getFromId(String id) {
		DblBookName result = null;
		for (DblBookName bookName : this) {
			// Unlike codes, ids must match exactly, including case.
			if (bookName.getId() != null && bookName.getId().equals(id)) {
				result = bookName;
				break;
			}
		}
		return result;
	}
}
