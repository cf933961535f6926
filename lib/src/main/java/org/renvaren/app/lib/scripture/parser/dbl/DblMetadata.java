package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * The contents of a Digital Bible Library bundle's metadata.xml, as read by DblMetadataParser.
 */
public class DblMetadata {
	private String mVersion = "";
	/**
	 * Sections are created up front and final, so the getters never return null and the parser
	 * fills each one in place.
	 */
	private final DblIdentification mIdentification = new DblIdentification();
	private final DblLanguage mLanguage = new DblLanguage();
	private final DblBookNames mBookNames = new DblBookNames();
	private final DblPublications mPublications = new DblPublications();
	private final DblCopyright mCopyright = new DblCopyright();
	private final DblManifest mManifest = new DblManifest();

	public void setVersion(String version) {
		mVersion = version;
	}

	public DblIdentification getIdentification() {
		return mIdentification;
	}

	public DblLanguage getLanguage() {
		return mLanguage;
	}

	public DblBookNames getBookNames() {
		return mBookNames;
	}

	public DblPublications getPublications() {
		return mPublications;
	}

	public DblCopyright getCopyright() {
		return mCopyright;
	}

	public DblManifest getManifest() {
		return mManifest;
	}

	/**
	 * Finds the names of a book. Older metadata lists them under bookNames by book code; newer
	 * metadata lists them under names by id, and the publication's structure links each book code
	 * (the content role) to its name id.
	 *
	 * @param bookCode the book code, e.g. "GEN"
	 * @return the book's names, or null if the metadata has none for it
	 */
	public DblBookName getBookNameFromCode(String bookCode) {
		// Entries keyed by code win; the publication structure is consulted only when no entry has
		// this code.
		DblBookName result = mBookNames.getFromCode(bookCode);
		if (result == null) {
			DblPublication publication = mPublications.getDefaultPublication();
			if (publication != null) {
				// A content item's role is the book code, matched ignoring case, and its name is
				// the id looked up next.
				DblContentItem item = publication.getStructure().getFromRole(bookCode);
				if (item != null) {
					result = mBookNames.getFromId(item.getName());
				}
			}
		}
		return result;
	}
}
