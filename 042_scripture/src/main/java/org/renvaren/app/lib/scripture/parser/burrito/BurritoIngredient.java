package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Path and MIME type default to empty strings, and the size defaults to 0.
 */
public class BurritoIngredient {
	private String mPath = "";
	private String mMimeType = "";
	private int mSize = 0;
	private final List<String> mScope = new ArrayList<String>();

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String mimeType) {
		mMimeType = mimeType;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		mSize = size;
	}

	public List<String> getScope() {
		return mScope;
	}

	/** Add a book code to the scope. */
	public void addScopeCode(String bookCode) {
		// Blank and duplicate codes are ignored, so the first code added stays first.
		if (StringUtils.isNotBlank(bookCode) && !mScope.contains(bookCode)) {
			mScope.add(bookCode);
		}
	}

	/** Check if this ingredient has at least one scope book code. */
	public boolean hasScope() {
		return !mScope.isEmpty();
	}

	/** Get the first scope code if present, otherwise empty string. */
	public String getFirstScopeCode() {
		return mScope.isEmpty() ? "" : mScope.get(0);
	}

	/** Check if this ingredient is a USFM file. */
	public boolean isUsfm() {
		// The type is decided only from the path suffix, case-insensitively, so "A.USFM" counts as
		// USFM. The MIME type is ignored.
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".usfm");
	}

	/** Check if this ingredient is a USX file. */
	public boolean isUsx() {
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".usx");
	}

	/** Check if this ingredient is a Markdown file. */
	public boolean isMarkdown() {
		return StringUtils.isNotBlank(mPath) && mPath.toLowerCase().endsWith(".md");
	}
}
