package org.renvaren.app.lib.common.writer.docx;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The relationships of a document part (word/_rels/document.xml.rels): id to type and target.
 */
public class DocxRelationships {
	private final Map<String, String[]> mRels = new LinkedHashMap<>();

	public void addRelationship(String id, String type, String target) {
		if (id != null) {
			mRels.put(id, new String[] { type, target });
		}
	}

	public String getTargetFromId(String id) {
		String[] rel = (id != null) ? mRels.get(id) : null;
		return (rel != null) ? rel[1] : null;
	}

	public String getTypeFromId(String id) {
		String[] rel = (id != null) ? mRels.get(id) : null;
		return (rel != null) ? rel[0] : null;
	}

	public int size() {
		return mRels.size();
	}

	public boolean isEmpty() {
		return mRels.isEmpty();
	}
}
