package org.renvaren.app.lib.common.writer.docx;

/**
 * Character formatting of a DOCX run or style (w:rPr).
 */
public class DocxRunProperties {
	private boolean mBold;
	private boolean mItalic;
	private boolean mStrikethrough;
	private boolean mUnderline;
	private String mColor = "";
	private String mHighlightColor = "";
	private String mFontName = "";

	public void clear() {
		mBold = false;
		mItalic = false;
		mStrikethrough = false;
		mUnderline = false;
		mColor = "";
		mHighlightColor = "";
		mFontName = "";
	}

	public boolean isBold() {
		return mBold;
	}

	public void setBold(boolean bold) {
		mBold = bold;
	}

	public boolean isItalic() {
		return mItalic;
	}

	public void setItalic(boolean italic) {
		mItalic = italic;
	}

	public boolean isStrikethrough() {
		return mStrikethrough;
	}

	public void setStrikethrough(boolean strikethrough) {
		mStrikethrough = strikethrough;
	}

	public boolean isUnderline() {
		return mUnderline;
	}

	public void setUnderline(boolean underline) {
		mUnderline = underline;
	}

	/** Hex colour without '#', e.g. "FF0000". */
	public String getColor() {
		return mColor;
	}

	public void setColor(String color) {
		mColor = (color != null) ? color : "";
	}

	public boolean hasColor() {
		return !mColor.isEmpty();
	}

	public String getHighlightColor() {
		return mHighlightColor;
	}

	public void setHighlightColor(String color) {
		mHighlightColor = (color != null) ? color : "";
	}

	public boolean hasHighlightColor() {
		return !mHighlightColor.isEmpty();
	}

	public String getFontName() {
		return mFontName;
	}

	public void setFontName(String fontName) {
		mFontName = (fontName != null) ? fontName : "";
	}

	public boolean hasFontName() {
		return !mFontName.isEmpty();
	}
}
