package org.renvaren.app.lib.common.writer.docx;

/**
 * Paragraph formatting of a DOCX paragraph or style (w:pPr).
 */
public class DocxParaProperties {
	private final DocxIndent mIndent = new DocxIndent();
	private final DocxNumberingProperties mNumberedListProperties = new DocxNumberingProperties();
	private String mAlign = "";
	private boolean mKeepWithNext;
	private boolean mKeepLinesTogether;

	public void clear() {
		mIndent.clear();
		mNumberedListProperties.clear();
		mAlign = "";
		mKeepWithNext = false;
		mKeepLinesTogether = false;
	}

	public DocxIndent getIndent() {
		return mIndent;
	}

	public DocxNumberingProperties getNumberedListProperties() {
		return mNumberedListProperties;
	}

	/** The w:jc value ("center", "right", "end"...), or "" when not set. */
	public String getAlign() {
		return mAlign;
	}

	public void setAlign(String align) {
		mAlign = (align != null) ? align : "";
	}

	public boolean isKeepWithNext() {
		return mKeepWithNext;
	}

	public void setKeepWithNext(boolean keep) {
		mKeepWithNext = keep;
	}

	public boolean isKeepLinesTogether() {
		return mKeepLinesTogether;
	}

	public void setKeepLinesTogether(boolean keep) {
		mKeepLinesTogether = keep;
	}
}
