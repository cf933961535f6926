/*
 * One group of an alignment document: a type string, a meta object, and ordered lists of document
 * references, role strings and records, each list filled in input order by the parser.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import java.util.ArrayList;
import java.util.List;

public class AlignmentGroup {
	private String mType = "";
	/**
	 * It is created with the group and never replaced, so the parser fills it in place through
	 * getMeta.
	 */
	private final AlignmentGroupMeta mMeta = new AlignmentGroupMeta();
	private final List<AlignmentDocumentRef> mDocuments = new ArrayList<>();
	private final List<String> mRoles = new ArrayList<>();
	private final List<AlignmentRecord> mRecords = new ArrayList<>();

	public String getType() { return mType; }
	public void setType(String value) { mType = value != null ? value : ""; }
	public AlignmentGroupMeta getMeta() { return mMeta; }
	public List<AlignmentDocumentRef> getDocuments() { return mDocuments; }
	public void addDocument(AlignmentDocumentRef value) { mDocuments.add(value); }
	public List<String> getRoles() { return mRoles; }
	public void addRole(String value) { mRoles.add(value); }
	public List<AlignmentRecord> getRecords() { return mRecords; }
	public void addRecord(AlignmentRecord value) { mRecords.add(value); }
}
