package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * A content element of a DBL publication structure: its name id, role (the book code) and source.
 */
public class DblContentItem {
	private final String mName;
	private final String mRole;
	private final String mSource;

	/**
	 * The role is matched against book codes by DblStructure.getFromRole, and the name links to a
	 * DblBookName id.
	 */
	public DblContentItem(String name, String role, String source) {
		mName = name;
		mRole = role;
		mSource = source;
	}

	public String getName() {
		return mName;
	}

	public String getRole() {
		return mRole;
	}
}
