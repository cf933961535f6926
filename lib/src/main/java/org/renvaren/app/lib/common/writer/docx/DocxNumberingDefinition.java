package org.renvaren.app.lib.common.writer.docx;

import java.util.HashMap;
import java.util.Map;

/**
 * An abstract list definition (w:abstractNum) with its levels.
 */
public class DocxNumberingDefinition {
	private final String mId;
	private final Map<Integer, DocxNumberingLevelDefinition> mLevels = new HashMap<>();

	public DocxNumberingDefinition(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public DocxNumberingLevelDefinition addLevelDefinition(int level) {
		DocxNumberingLevelDefinition def = new DocxNumberingLevelDefinition(level);
		// Adding the same level again replaces its earlier definition.
		mLevels.put(level, def);
		return def;
	}

	public DocxNumberingLevelDefinition getLevelDefinition(int level) {
		// Null when the level was never added.
		return mLevels.get(level);
	}
}
