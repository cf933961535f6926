package org.renvaren.app.lib.common.writer.docx;

import java.util.HashMap;
import java.util.Map;

/**
 * The list definitions of numbering.xml: abstract definitions by id, and the numbering ids
 * (w:num) that paragraphs refer to, each mapped to its abstract definition.
 */
public class DocxNumberingDefinitions {
	private final Map<String, DocxNumberingDefinition> mAbstractDefs = new HashMap<>();
	private final Map<String, String> mNumToAbstract = new HashMap<>();

	public DocxNumberingDefinition addAbstractNumDef(String id) {
		DocxNumberingDefinition def = new DocxNumberingDefinition(id);
		// Adding an id again replaces the earlier definition along with all its levels.
		mAbstractDefs.put(id, def);
		return def;
	}

	public void addNumMapping(String numId, String abstractNumId) {
		// The abstract id is only resolved at lookup, so mappings may be added before their
		// definitions.
		mNumToAbstract.put(numId, abstractNumId);
	}

	/**
	 * The level definition for a paragraph's numbering id and level, or null when the paragraph
	 * is not in a list or the definition is unknown.
	 */
	public DocxNumberingLevelDefinition getLevelDefinition(String numId, int level) {
		DocxNumberingLevelDefinition result = null;
		if (numId != null) {
			String abstractId = mNumToAbstract.get(numId);
			// A numbering id that maps to an unknown abstract id yields null instead of failing.
			DocxNumberingDefinition def = (abstractId != null) ? mAbstractDefs.get(abstractId) : null;
			if (def != null) {
				result = def.getLevelDefinition(level);
			}
		}
		return result;
	}
}
