/*
 * Holds one component reference from a LIFT entry, with a cleaned list of type names, and compares
 * two such components by value.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LiftComponent {
	private final String mRef;
	private final boolean mComplexForm;
	private final List<String> mTypes = new ArrayList<String>();

	public LiftComponent(String ref, boolean complexForm, List<String> types) {
		mRef = ref != null ? ref : "";
		mComplexForm = complexForm;
		// Trims each type, drops null or blank ones and keeps only the first of any duplicates in
		// input order, so [" a", "a", ""] yields ["a"].
		for (String type: types) {
			if (type != null && !type.trim().isEmpty() && !mTypes.contains(type.trim()))
				mTypes.add(type.trim());
		}
	}

	public String getRef() {
		return mRef;
	}

	public boolean isComplexForm() {
		return mComplexForm;
	}

	public List<String> getTypes() {
		return Collections.unmodifiableList(mTypes);
	}

	public boolean isSameAs(LiftComponent other) {
		return mRef.equals(other.mRef) && mComplexForm == other.mComplexForm && mTypes.equals(other.mTypes);
	}
}
