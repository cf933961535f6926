package org.renvaren.app.lib.common.writer.docx;

/**
 * A paragraph's list numbering (w:numPr): the numbering id and the 0-based level.
 */
public class DocxNumberingProperties {
	private String mNumId = null;
	private int mIndentLevel = 0;

	public void clear() {
		mNumId = null;
		mIndentLevel = 0;
	}

	public String getNumId() {
		return mNumId;
	}

	public void setNumId(String numId) {
		mNumId = numId;
	}

	public int getIndentLevel() {
		return mIndentLevel;
	}

	public void setIndentLevel(int level) {
		mIndentLevel = level;
	}
}
