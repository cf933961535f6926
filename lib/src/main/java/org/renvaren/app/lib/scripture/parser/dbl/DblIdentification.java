/*
 * Holds the name, local name, description and abbreviation from the identification section of DBL
 * metadata; each starts as an empty string and each setter stores its argument as given.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * The identification section of DBL metadata.
 */
public class DblIdentification {
	private String mName = "";
	private String mNameLocal = "";
	private String mDescription = "";
	private String mAbbreviation = "";

	public void setName(String name) {
		mName = name;
	}

	public void setNameLocal(String nameLocal) {
		mNameLocal = nameLocal;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setAbbreviation(String abbreviation) {
		mAbbreviation = abbreviation;
	}
}
