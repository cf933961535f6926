package org.renvaren.app.lib.common.writer.docx;

import java.util.ArrayList;

/**
 * The styles of a document's styles.xml, in document order.
 */
public class DocxStyles extends ArrayList<DocxStyle> {

	public DocxStyle add(DocxStyleType type, String styleId) {
		DocxStyle style = new DocxStyle(type, styleId);
		add(style);
		return style;
	}

	public DocxStyle getFromStyleId(String styleId) {
		DocxStyle result = null;
		if (styleId != null) {
			for (DocxStyle style : this) {
				if (styleId.equals(style.getStyleId())) {
					result = style;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The style of the given type marked default (w:default="1"), or null.
	 */
	public DocxStyle getDefaultStyle(DocxStyleType type) {
		DocxStyle result = null;
		for (DocxStyle style : this) {
			if (style.getType() == type && style.isDefault()) {
				result = style;
				break;
			}
		}
		return result;
	}
}
