/*
 * Keeps a docx document's footnotes in the order they were added and finds one by its exact id,
 * returning the first match or null.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import java.util.ArrayList;

/**
 * The footnotes of a docx document, by id.
 */
public class DocxFootnotes extends ArrayList<DocxFootnote> {

	public DocxFootnote add(String id) {
		DocxFootnote footnote = new DocxFootnote(id);
		// The argument is a DocxFootnote, so this resolves to ArrayList.add(E) rather than back to
		// add(String).
		add(footnote);
		return footnote;
	}

	public DocxFootnote getFromId(String id) {
		DocxFootnote result = null;
		for (DocxFootnote footnote : this) {
			if (footnote.getId().equals(id)) {
				result = footnote;
				break;
			}
		}
		return result;
	}
}
