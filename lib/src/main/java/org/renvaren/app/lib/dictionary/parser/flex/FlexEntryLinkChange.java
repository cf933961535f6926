package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One dictionary entry and its link components. */
public final class FlexEntryLinkChange {
	private final String mEntryId;
	private final List<Component> mComponents;

	/** One link component represented in the FW export. */
	public static final class Component {
		private final String mTargetId;
		private final boolean mComplexForm;
		private final List<String> mTypes;

		public Component(String targetId, boolean complexForm, List<String> types) {
			mTargetId = targetId;
			mComplexForm = complexForm;
			// Null or blank type IDs are dropped and the rest trimmed, so " abc " is stored as
			// "abc".
			mTypes = new ArrayList<>();
			for (String typeId : types) {
				if (typeId != null && !typeId.trim().isEmpty()) {
					mTypes.add(typeId.trim());
				}
			}
		}

		/** Return the other entry's FW GUID. */
		public String getTargetId() {
			return mTargetId;
		}

		/** Return true when the component belongs to a complex form. */
		public boolean isComplexForm() {
			return mComplexForm;
		}

		/** Return the trimmed, non-blank type identifiers. */
		public List<String> getTypes() {
			return Collections.unmodifiableList(mTypes);
		}
	}

	public FlexEntryLinkChange(String entryId, List<Component> components) {
		mEntryId = entryId;
		// Shallow copy: the list is detached from the caller's, but Component objects are shared
		// and are immutable.
		mComponents = new ArrayList<>(components);
	}

	/** Return the source dictionary entry's FW GUID. */
	public String getEntryId() {
		return mEntryId;
	}

	/** Return the link components of the entry. */
	public List<Component> getComponents() {
		return Collections.unmodifiableList(mComponents);
	}
}
