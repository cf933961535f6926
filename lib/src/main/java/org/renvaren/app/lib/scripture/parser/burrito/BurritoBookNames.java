package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;

/**
 * Entries are kept in insertion order, and duplicate keys are allowed.
 */
public class BurritoBookNames extends ArrayList<BurritoBookName> {
	/** Add a new book name entry and return it for field population. */
	public BurritoBookName addBookName(String key) {
		BurritoBookName bookName = new BurritoBookName();
		bookName.setKey(key);
		add(bookName);
		return bookName;
	}

	/** Get book name by key, or null if not found. */
	public BurritoBookName getFromKey(String key) {
		if (key == null) {
			return null;
		}
		for (BurritoBookName bookName : this) {
			if (key.equals(bookName.getKey())) {
				return bookName;
			}
		}
		return null;
	}

	/** Get book name by book code (e.g., "GEN"), or null if not found. */
	public BurritoBookName getFromCode(String bookCode) {
		if (bookCode == null) {
			return null;
		}
		// Only finds keys stored in lower case, since the code is lower-cased before the lookup.
		// For example "GEN" looks up "book-gen".
		return getFromKey("book-" + bookCode.toLowerCase());
	}
}
