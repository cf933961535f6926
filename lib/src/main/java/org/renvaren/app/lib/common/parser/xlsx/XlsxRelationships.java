package org.renvaren.app.lib.common.parser.xlsx;

import java.util.ArrayList;

/**
 * This class is a list of part-file relationships in the workbook.rels XML file.
 */
public class XlsxRelationships extends ArrayList<XlsxRelationship> {

	/**
	 * Add a new relationship item.
	 * 
	 * @param id Relationship ID in the file
	 * @param type Relationship type in the file
	 * @param target Relationship target file
	 * @return new item
	 */
	public XlsxRelationship add(String id, String type, String target) {
		XlsxRelationship rel = new XlsxRelationship(id, type, target);
		add(rel);
		return rel;
	}

	/**
	 * Get the worksheet/target relationship item for the specified relationship ID.
	 * 
	 * @param id Relationship ID
	 * @return relationship item or null
	 */
	public XlsxRelationship getFromId(String id) {
		XlsxRelationship result = null;
		for (XlsxRelationship rel : this) {
			if (id.equalsIgnoreCase(rel.getId())) {
				result = rel;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the worksheet part file target for the specified relationship ID.
	 * 
	 * @param id Relationship ID
	 * @return target part file or null
	 */
	public String getTargetFromId(String id) {
		XlsxRelationship rel = getFromId(id);
		return (rel != null ? rel.getTarget() : null);
	}

}
