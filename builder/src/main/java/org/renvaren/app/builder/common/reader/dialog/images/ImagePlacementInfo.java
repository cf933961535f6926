package org.renvaren.app.builder.common.reader.dialog.images;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Shared state filled in by the wizard pages: the input file from the file page and the chosen
 * book collections from the collections page.
 */
public class ImagePlacementInfo {
	private String mInputFilename;
	private final List<BookCollection> mBookCollections = new ArrayList<BookCollection>();

	/**
	 * Get the name of the input file
	 * 
	 * @return The input filename
	 */
	public String getInputFilename() {
		return mInputFilename;
	}

	/**
	 * Set the name of the input file
	 * 
	 * @param filename The input filename
	 */
	public void setInputFilename(String filename) {
		mInputFilename = filename;
	}

	/**
	 * Get the choice of book collections to apply image placements to.
	 * 
	 * @return The list of selected book collections
	 */
	public List<BookCollection> getBookCollections() {
		// Returns the live list, so callers add to it directly; it is never replaced and starts
		// empty.
		return mBookCollections;
	}
}
