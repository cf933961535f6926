package org.renvaren.app.lib.common.writer.docx;

/**
 * One level (w:lvl) of a list definition: its number format and start value.
 */
public class DocxNumberingLevelDefinition {
	private final int mLevel;
	private String mNumFormat = "bullet";
	private int mStart = 1;

	public DocxNumberingLevelDefinition(int level) {
		mLevel = level;
	}

	public int getLevel() {
		return mLevel;
	}

	public String getNumFormat() {
		return mNumFormat;
	}

	public void setNumFormat(String format) {
		mNumFormat = format;
	}

	public int getStart() {
		return mStart;
	}

	public void setStart(int start) {
		mStart = start;
	}

	/**
	 * True for numbered lists (decimal, letters, roman...); false for bullets and unnumbered.
	 */
	public boolean isOrderedFormat() {
		return !(mNumFormat.equalsIgnoreCase("bullet") || mNumFormat.equalsIgnoreCase("none"));
	}
}
