/*
 * Parsed top level of an alignment JSON text: a format, a version and an ordered list of groups,
 * filled by the parser and read by callers.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import java.util.ArrayList;
import java.util.List;

public class AlignmentDocument {
	private String mFormat = "";
	private String mVersion = "";
	private final List<AlignmentGroup> mGroups = new ArrayList<>();

	public String getFormat() { return mFormat; }
	public void setFormat(String value) { mFormat = value != null ? value : ""; }
	/**
	 * The check ignores case, so "ALIGNMENT" also counts. A missing format stays empty and gives
	 * false.
	 */
	public boolean isAlignment() { return "alignment".equalsIgnoreCase(mFormat); }
	public String getVersion() { return mVersion; }
	public void setVersion(String value) { mVersion = value != null ? value : ""; }
	public List<AlignmentGroup> getGroups() { return mGroups; }
	public void addGroup(AlignmentGroup value) { mGroups.add(value); }
	public AlignmentGroup getFirstGroup() { return mGroups.isEmpty() ? null : mGroups.get(0); }
}
