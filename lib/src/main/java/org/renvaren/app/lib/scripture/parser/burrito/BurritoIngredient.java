package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Represents a single ingredient listed in the metadata.json "ingredients" section.
 * Each ingredient corresponds to a file in the project archive.
 */
public class BurritoIngredient {
	/**
	 * Paths default to "" rather than null, so the type checks below see a blank path unless
	 * setPath is given null.
	 */
	private String mPath = "";
	private String mMimeType = "";
	private int mSize = 0;
	/**
	 * Each code is kept once, in the order first added; blank codes are never stored.
	 */
	private final List<String> mScope = new ArrayList<>(); // List of scripture book codes

	/**
	 * Gets the file path of this ingredient.
	 *
	 * @return the path (e.g., "01JOH.usfm", "LICENSE.md")
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * Sets the file path of this ingredient.
	 *
	 * @param path the path to set
	 */
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Gets the MIME type of this ingredient.
	 *
	 * @return the MIME type (e.g., "text/x-usfm", "text/plain")
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * Sets the MIME type of this ingredient.
	 *
	 * @param mimeType the MIME type to set
	 */
	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	/**
	 * Gets the size of this ingredient in bytes.
	 *
	 * @return the size in bytes
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * Sets the size of this ingredient in bytes.
	 *
	 * @param size the size in bytes
	 */
	public void setSize(int size) {
		mSize = size;
	}

	/**
	 * Gets the scope (book codes) for this ingredient.
	 *
	 * @return list of scripture book codes
	 */
	public List<String> getScope() {
		// Returns the live list, so callers that modify it bypass the blank and duplicate checks
		// in addScopeCode.
		return mScope;
	}

	/**
	 * Adds a book code to this ingredient's scope.
	 *
	 * @param bookCode the scripture book code (e.g., "JHN", "GEN")
	 */
	public void addScopeCode(String bookCode) {
		// Rejects blank codes and ignores repeats, so scope {"JHN": [], "JHN": []} yields one
		// entry.
		if (StringUtils.isNotBlank(bookCode) && !mScope.contains(bookCode)) {
			mScope.add(bookCode);
		}
	}

	/**
	 * Checks if this ingredient has a scope.
	 *
	 * @return true if scope is not empty
	 */
	public boolean hasScope() {
		return !mScope.isEmpty();
	}

	/**
	 * Gets the first book code from the scope.
	 *
	 * @return the first book code, or empty string if no scope
	 */
	public String getFirstScopeCode() {
		// Only the first code is returned; an ingredient scoped to JHN and 1JN reports "JHN".
		return mScope.isEmpty() ? "" : mScope.get(0);
	}

	/**
	 * Checks if this ingredient is a USFM file.
	 *
	 * @return true if path ends with .usfm
	 */
	public boolean isUsfm() {
		// The extension test ignores case, so "01JOH.USFM" counts as USFM. A blank path is never
		// treated as any type.
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".usfm");
	}

	/**
	 * Checks if this ingredient is a USX file.
	 *
	 * @return true if path ends with .usx
	 */
	public boolean isUsx() {
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".usx");
	}

	/**
	 * Checks if this ingredient is a Markdown file.
	 *
	 * @return true if path ends with .md
	 */
	public boolean isMarkdown() {
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".md");
	}

	/**
	 * Checks if this ingredient is a JSON file.
	 *
	 * @return true if path ends with .json
	 */
	public boolean isJson() {
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".json");
	}
}
