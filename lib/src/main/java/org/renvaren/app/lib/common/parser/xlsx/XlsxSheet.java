package org.renvaren.app.lib.common.parser.xlsx;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an Excel XML (XLSX) worksheet item.
 */
public class XlsxSheet {

	private String mName;
	private String mSheetId;
	private String mRelationshipId;
	private String mTarget;
	private final List<XlsxRow> mRows;

	/**
	 * Constructor
	 * 
	 * @param name Worksheet name
	 * @param sheetId Worksheet ID string
	 * @param relationshipId Relationship ID
	 */
	public XlsxSheet(String name, String sheetId, String relationshipId) {
		mName = name;
		mSheetId = sheetId;
		mRelationshipId = relationshipId;
		// Starts empty so the worksheet path is worked out from the sheet ID until a target is
		// set.
		mTarget = "";
		mRows = new ArrayList<>();
	}

	/**
	 * Add a row to the sheet.
	 * 
	 * @param row Row to add (Row items are cloned before being stored.)
	 */
	public void addRow(XlsxRow row) {
		mRows.add(new XlsxRow(row));
	}

	/**
	 * Get the list of rows belonging to this worksheet.
	 * 
	 * @return list of rows
	 */
	public List<XlsxRow> getRows() {
		// Returns the live list, in the order the rows were added.
		return mRows;
	}

	/**
	 * Get the worksheet name.
	 * 
	 * @return worksheet name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the worksheet name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Get the worksheet ID string. (The ID is from the XML file.)
	 * 
	 * @return ID string
	 */
	public String getSheetId() {
		return mSheetId;
	}

	/**
	 * Set the worksheet ID string.
	 * 
	 * @param sheetId
	 */
	public void setSheetId(String sheetId) {
		mSheetId = sheetId;
	}

	/**
	 * Get the relationship ID for this worksheet.
	 * 
	 * @return ID
	 */
	public String getRelationshipId() {
		return mRelationshipId;
	}

	/**
	 * Set the relationship ID for this worksheet.
	 * 
	 * @param relationshipId
	 */
	public void setRelationshipId(String relationshipId) {
		mRelationshipId = relationshipId;
	}

	/**
	 * Get the Excel XML (XLSX) part file target for this worksheet.
	 * 
	 * @return target part file path
	 */
	public String getTarget() {
		return mTarget;
	}

	/**
	 * Set the Excel XML (XLSX) part file target for this worksheet.
	 * 
	 * @param target Part file path
	 */
	public void setTarget(String target) {
		mTarget = target;
	}

}
