package org.renvaren.app.lib.common.writer.docx;

/**
 * Document properties from docProps/core.xml.
 */
public class DocxProps {
	private String mTitle = "";

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = (title != null) ? title : "";
	}
}
