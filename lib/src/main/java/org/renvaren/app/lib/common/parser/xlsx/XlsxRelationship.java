package org.renvaren.app.lib.common.parser.xlsx;

/**
 * One relationship in a .rels part: its id, type and target part.
 */
public class XlsxRelationship {

	private final String mId;
	private final String mType;
	private final String mTarget;

	public XlsxRelationship(String id, String type, String target) {
		// Immutable. The target is kept as given, without resolving its path.
		mId = id;
		mType = type;
		mTarget = target;
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public String getTarget() {
		return mTarget;
	}

}
