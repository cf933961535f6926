/*
 * One publication of DBL metadata. Its id and default flag are fixed at construction, and
 * DblPublications.getDefaultPublication picks a publication by that flag. The structure list
 * starts empty and is filled through getStructure, which DblMetadata.getBookNameFromCode searches
 * by book code.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * One publication of DBL metadata, with the structure that lists its content files.
 */
public class DblPublication {
	private final String mId;
	private final boolean mDefault;
	private String mDescription = "";
	private String mDescriptionLocal = "";
	private final DblStructure mStructure = new DblStructure();

	public DblPublication(String id, boolean isDefault) {
		mId = id;
		mDefault = isDefault;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setDescriptionLocal(String descriptionLocal) {
		mDescriptionLocal = descriptionLocal;
	}

	public DblStructure getStructure() {
		return mStructure;
	}
}
