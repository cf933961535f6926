package org.renvaren.app.lib.common.writer.docx;

/**
 * Paragraph indentation (w:ind); the first-line indent is kept as written, in twentieths of a point.
 */
public class DocxIndent {
	private String mFirstLineIndent = "";

	public void clear() {
		mFirstLineIndent = "";
	}

	public String getFirstLineIndent() {
		return mFirstLineIndent;
	}

	public void setFirstLineIndent(String indent) {
		// Null is stored as "", so a null indent reads back as "" and hasFirstLineIndent() returns
		// false.
		mFirstLineIndent = (indent != null) ? indent : "";
	}

	public boolean hasFirstLineIndent() {
		return !mFirstLineIndent.isEmpty();
	}
}
