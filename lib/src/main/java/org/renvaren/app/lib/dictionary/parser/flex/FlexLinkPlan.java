/*
 * FlexLinkPlan turns requested cross-reference and entry-link changes into write operations for a
 * FieldWorks project. It first builds a working model of LexReference and LexEntryRef objects from
 * the link index, then edits that model, and finally compares each link's current targets with the
 * targets it had when read. create runs the steps in a fixed order: cross-references (all removals
 * before any additions), then entry links per entry, then finish. Objects in the removed set, and
 * anything they own, are left out everywhere. The getters return the plan's own mutable
 * collections: new objects, added reference rows, detachments, removed links, kept links and
 * edited entries.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Turns cross-reference and entry-link changes into work for the FieldWorks source.
 */
final class FlexLinkPlan {
	/** Working copy of one LexReference or LexEntryRef. */
	private static final class WorkingLink {
		final String mId; // The link object ID.
		final String mTypeId; // The LexRefType owner for a new reference.
		final boolean mNew; // True when the link does not exist in FieldWorks.
		/**
		 * Targets as read from the source, never changed afterwards, so finish and
		 * removeCrossReference can compare against them; empty for new links.
		 */
		final List<String> mOriginal = new ArrayList<>();
		final List<String> mTargets = new ArrayList<>(); // For an ordered reference, the whole first.
		final List<String> mOriginalPrimary = new ArrayList<>(); // PrimaryLexemes at read.
		final List<String> mOriginalShownIn = new ArrayList<>(); // ShowComplexFormsIn at read.
		final List<String> mShownIn = new ArrayList<>(); // For a complex form.
		final Set<String> mTypes = new LinkedHashSet<>(); // LexEntryTypes for an entry reference.
		boolean mComplexForm; // True for a complex-form entry reference.
		/**
		 * Set by addCrossReference and removeCrossReference; removeCrossReference also uses it to
		 * confirm that a pair really existed.
		 */
		boolean mChanged; // True when an existing reference needs writing.

		/** Creates a working link. */
		WorkingLink(String id, String typeId, boolean isNew) {
			mId = id;
			mTypeId = typeId;
			mNew = isNew;
		}
	}

	private static final String LEX_REFERENCE = "LexReference";
	private static final String LEX_ENTRY_REF = "LexEntryRef";
	private static final String LEX_ENTRY = "LexEntry";
	private static final String LEX_SENSE = "LexSense";

	private final FlexProjectIndex mIndex;
	private final FlexLinkIndex mLinks;
	/**
	 * Classes of objects created elsewhere in the same edit; these are looked up before the index
	 * so new objects can be link ends, and entries listed here are never queued as edited.
	 */
	private final Map<String, String> mNewObjectClasses;
	/**
	 * isRemoved checks this set against an object and each of its owners, not just the object
	 * itself.
	 */
	private final Set<String> mRemovedObjects;
	/**
	 * Filled lazily, one list per type, by getAllReferences; emptied references stay in the list
	 * so finish can remove them.
	 */
	private final Map<String, List<WorkingLink>> mReferences = new LinkedHashMap<>(); // By LexRefType.
	/**
	 * Filled only by planEntryLinks; a later change for the same entry replaces the earlier list.
	 */
	private final Map<String, List<WorkingLink>> mEntryRefs = new LinkedHashMap<>(); // By entry.
	private final List<FlexNewObject> mNewObjects = new ArrayList<>();
	/**
	 * An "o" row appends a new owned object to a sequence, and an "r" row adds one reference
	 * target.
	 */
	private final List<String[]> mAddedReferences = new ArrayList<>(); // Owner, field, target, class.
	private final List<FlexObjectIndex.Link> mDetachments = new ArrayList<>();
	private final Set<String> mRemovals = new LinkedHashSet<>(); // Removed link objects.
	/**
	 * Existing link objects that survive with targets after planning.
	 */
	private final Set<String> mKeptLinks = new HashSet<>();
	private final Set<String> mEditedEntries = new LinkedHashSet<>();

	/** Creates a plan from the requested link changes. */
	static FlexLinkPlan create(FlexProjectIndex index, List<FlexCrossReferenceChange> crossReferenceChanges,
			List<FlexEntryLinkChange> entryLinkChanges, Map<String, String> newObjectClasses,
			Set<String> removedObjects) throws FlexEditException {
		// finish reads the complete working model, so it runs only after all cross-reference and
		// entry-link planning is done.
		FlexLinkPlan result = new FlexLinkPlan(index, newObjectClasses, removedObjects);
		result.planCrossReferences(crossReferenceChanges);
		for (FlexEntryLinkChange change : entryLinkChanges) {
			// A change for an entry that is deleted, or whose owner is deleted, is skipped without
			// error.
			if (!result.isRemoved(change.getEntryId()))
				result.planEntryLinks(change);
		}
		result.finish();
		return result;
	}

	/** The private constructor. */
	private FlexLinkPlan(FlexProjectIndex index, Map<String, String> newObjectClasses,
			Set<String> removedObjects) {
		mIndex = index;
		mLinks = index.getLinkIndex();
		mNewObjectClasses = newObjectClasses;
		mRemovedObjects = removedObjects;
	}

	/** Returns the new link objects. */
	List<FlexNewObject> getNewObjects() {
		return mNewObjects;
	}

	/** Returns [owner, field, target, r|o] rows for changed fields and new objects. */
	List<String[]> getReferences() {
		return mAddedReferences;
	}

	/** Returns removed link references. */
	List<FlexObjectIndex.Link> getDetachments() {
		return mDetachments;
	}

	/** Returns removed link objects. */
	Set<String> getRemovedLinks() {
		return mRemovals;
	}

	/** Returns surviving link objects. */
	Set<String> getKeptLinks() {
		return mKeptLinks;
	}

	/** Returns entries whose link fields changed. */
	Set<String> getEditedEntries() {
		return mEditedEntries;
	}

	/** Plans cross-reference changes. */
	private void planCrossReferences(List<FlexCrossReferenceChange> changes) throws FlexEditException {
		// Unordered pair keys of every removal, grouped by LexRefType, so a symmetric group can
		// tell when a member loses all its links.
		Map<String, Set<String>> removedLinks = new LinkedHashMap<>();
		List<String[]> removals = new ArrayList<>();
		List<String[]> additions = new ArrayList<>();
		for (FlexCrossReferenceChange change : changes) {
			// Changes that touch deleted objects are dropped silently.
			if (isRemoved(change.getSourceId()) || isRemoved(change.getTargetId()))
				continue;
			// Every change is resolved before any edit is applied, so a bad change throws before
			// the working model is touched.
			String[] link = resolve(change);
			(change.isAdded() ? additions : removals).add(link);
			if (!change.isAdded())
				removedLinks.computeIfAbsent(link[0], key -> new HashSet<>()).add(getPairKey(link[1], link[2]));
		}
		Set<String> removed = new HashSet<>();
		for (String[] link : removals) {
			// Keyed by type plus unordered pair, so removing A-B and B-A in the same type is
			// processed only once.
			if (removed.add(link[0] + '\u001f' + getPairKey(link[1], link[2])))
				removeCrossReference(link[0], link[1], link[2], removedLinks.get(link[0]));
		}
		// Additions run after all removals, so a pair removed and added again ends up linked.
		for (String[] link : additions)
			addCrossReference(link[0], link[1], link[2]);
	}

	/** Finds the matching LexRefType and returns [type, first, second]. */
	private String[] resolve(FlexCrossReferenceChange change) throws FlexEditException {
		String sourceId = change.getSourceId();
		String targetId = change.getTargetId();
		String sourceClass = getObjectClass(sourceId);
		String targetClass = getObjectClass(targetId);
		// Self-links are rejected, and so are ends whose class cannot be found in either the new
		// objects or the index.
		if (sourceId.equals(targetId) || sourceClass == null || targetClass == null) {
			throw new FlexEditException(FlexEditException.Reason.LINK, change.getType(),
					"A cross-reference links an object to itself or to something missing: " + sourceId + ' '
							+ targetId);
		}
		List<String[]> matches = new ArrayList<>();
		for (String typeId : mLinks.getCrossReferenceTypes()) {
			String allowedClass = mLinks.getTargetClass(typeId);
			// A type with no target class accepts any ends; otherwise both ends must have exactly
			// that class.
			boolean classesMatch = allowedClass == null
					|| allowedClass.equals(sourceClass) && allowedClass.equals(targetClass);
			boolean symmetric = mLinks.getMapping(typeId) == FlexLinkIndex.Mapping.SYMMETRIC;
			String name = mLinks.getName(typeId);
			String reverseName = mLinks.getReverseName(typeId);
			// The reverse name counts only when it is non-empty and differs from the forward name.
			boolean hasReverseName = !reverseName.isEmpty() && !reverseName.equals(name);
			if (classesMatch && change.getType().equals(name)) {
				// For a directional type with no separate reverse name, the ends are swapped when
				// the target is already the whole of a reference that contains the source; for
				// example, source B and target A with reference [A, B, C] give [type, A, B].
				boolean reversed = !symmetric && !hasReverseName && isWholeOf(typeId, targetId, sourceId);
				matches.add(reversed ? new String[] { typeId, targetId, sourceId }
						: new String[] { typeId, sourceId, targetId });
			} else if (classesMatch && !symmetric && hasReverseName && change.getType().equals(reverseName))
				matches.add(new String[] { typeId, targetId, sourceId });
		}
		// Exactly one type must match; zero matches or several matches both throw.
		if (matches.size() != 1) {
			throw new FlexEditException(FlexEditException.Reason.AMBIGUOUS_CHOICE, change.getType(),
					"The cross-reference type is missing or ambiguous for these targets: " + change.getType());
		}
		return matches.get(0);
	}

	/** Returns true when a reference of this type has the whole first and contains the part. */
	private boolean isWholeOf(String typeId, String wholeId, String partId) {
		boolean result = false;
		// Only references that still have targets are considered, and any one match is enough.
		for (WorkingLink reference : getReferences(typeId))
			result |= !reference.mTargets.isEmpty() && reference.mTargets.get(0).equals(wholeId)
					&& reference.mTargets.contains(partId);
		return result;
	}

	/** Adds or expands a link in the working model. */
	private void addCrossReference(String typeId, String first, String second) {
		List<WorkingLink> references = getReferences(typeId);
		FlexLinkIndex.Mapping mapping = mLinks.getMapping(typeId);
		boolean symmetric = mapping == FlexLinkIndex.Mapping.SYMMETRIC;
		boolean done = false;
		for (WorkingLink reference : references) {
			// Symmetric: the pair is already linked when one group holds both ends; directional:
			// already linked when a reference has first as its whole and second among its targets.
			done |= symmetric ? reference.mTargets.contains(first) && reference.mTargets.contains(second)
					: !reference.mTargets.isEmpty() && reference.mTargets.get(0).equals(first)
							&& reference.mTargets.contains(second);
		}
		// Otherwise extend an existing reference that already holds the whole or one of the pair.
		for (int i = 0; !done && !mLinks.isPair(typeId) && i < references.size(); i++) {
			WorkingLink reference = references.get(i);
			if (!symmetric) {
				if (!reference.mTargets.isEmpty() && reference.mTargets.get(0).equals(first)) {
					reference.mTargets.add(second);
					reference.mChanged = true;
					done = true;
				}
			} else if (reference.mTargets.contains(first) || reference.mTargets.contains(second)) {
				reference.mTargets.add(reference.mTargets.contains(first) ? second : first);
				reference.mChanged = true;
				done = true;
			}
		}
		if (!done) {
			// A new reference gets a random UUID and the targets [first, second]; it is created
			// only if finish later sees at least two targets.
			WorkingLink reference = new WorkingLink(UUID.randomUUID().toString(), typeId, true);
			reference.mTargets.addAll(Arrays.asList(first, second));
			// Added through getAllReferences so that finish sees it.
			getAllReferences(typeId).add(reference);
		}
		addEditedObject(first);
		addEditedObject(second);
	}

	/** Removes a link from the working model. */
	private void removeCrossReference(String typeId, String first, String second, Set<String> removedLinks)
			throws FlexEditException {
		boolean found = false;
		boolean symmetric = mLinks.getMapping(typeId) == FlexLinkIndex.Mapping.SYMMETRIC;
		// Only references with targets are matched, so a reference emptied by an earlier removal
		// is skipped.
		for (WorkingLink reference : getReferences(typeId)) {
			boolean whole = !symmetric && !reference.mTargets.isEmpty()
					&& reference.mTargets.get(0).equals(first) && reference.mTargets.contains(second);
			boolean peer = symmetric && reference.mTargets.contains(first) && reference.mTargets.contains(second);
			if (!whole && !peer)
				continue;
			found = true;
			reference.mChanged = true;
			// Clearing the targets of a pair, or of a group of two, drops the whole reference;
			// finish then queues it for removal.
			if (mLinks.isPair(typeId) || reference.mTargets.size() <= 2) {
				reference.mTargets.clear();
				continue;
			}
			if (whole) {
				// In a directional reference only the part leaves; the whole stays.
				reference.mTargets.remove(second);
				continue;
			}
			// Members whose links to every other member are all being removed leave the group;
			// if neither of the pair leaves that way, the second one does.
			List<String> leaving = new ArrayList<>();
			for (String member : reference.mTargets) {
				if (hasAllLinksRemoved(member, reference.mTargets, removedLinks))
					leaving.add(member);
			}
			// Example: removing only A-B from [A, B, C] leaves A and B linked to C, so B leaves
			// and the result is [A, C]. Removing A-B and A-C makes A leave, giving [B, C].
			if (!leaving.contains(first) && !leaving.contains(second))
				leaving.add(second);
			reference.mTargets.removeAll(leaving);
		}
		// A removal also counts as found when an earlier removal has already changed a reference
		// that originally held both ends, so overlapping removals do not throw; a pair never
		// present gives OUT_OF_DATE.
		for (WorkingLink reference : getAllReferences(typeId))
			found |= reference.mChanged && reference.mOriginal.contains(first)
					&& reference.mOriginal.contains(second);
		if (!found) {
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
					"The cross-reference to remove is missing from the FieldWorks source: " + first + ' '
							+ second);
		}
		addEditedObject(first);
		addEditedObject(second);
	}

	/** Returns true when every link between this member and the rest of the group is being removed. */
	private boolean hasAllLinksRemoved(String member, List<String> group, Set<String> removedLinks) {
		// Each other member must have its pair key in the removed set; a group of only the member
		// itself returns true.
		boolean result = true;
		for (String other : group) {
			if (!other.equals(member) && !removedLinks.contains(getPairKey(member, other)))
				result = false;
		}
		return result;
	}

	/** Returns the links of a LexRefType that still have targets. */
	private List<WorkingLink> getReferences(String typeId) {
		List<WorkingLink> result = new ArrayList<>();
		for (WorkingLink reference : getAllReferences(typeId)) {
			// Emptied references are hidden here but remain in the full list.
			if (!reference.mTargets.isEmpty())
				result.add(reference);
		}
		return result;
	}

	/** Returns every link for a LexRefType. */
	private List<WorkingLink> getAllReferences(String typeId) {
		// Loaded once per type; later calls return the same mutable list.
		List<WorkingLink> result = mReferences.get(typeId);
		if (result == null) {
			result = new ArrayList<>();
			boolean symmetric = mLinks.getMapping(typeId) == FlexLinkIndex.Mapping.SYMMETRIC;
			for (FlexLinkIndex.Link link : mLinks.getLinksOwnedBy(typeId)) {
				if (LEX_REFERENCE.equals(link.mClass)) {
					WorkingLink reference = new WorkingLink(link.mId, typeId, false);
					reference.mOriginal.addAll(link.mTargets);
					// In a directional type a deleted whole drops every target; otherwise deleted
					// targets are dropped one by one. mOriginal keeps the full list so the
					// difference is written out.
					boolean wholeRemoved = !symmetric && !link.mTargets.isEmpty()
							&& isRemoved(link.mTargets.get(0));
					for (String targetId : link.mTargets) {
						if (!wholeRemoved && !isRemoved(targetId))
							reference.mTargets.add(targetId);
					}
					result.add(reference);
				}
			}
			mReferences.put(typeId, result);
		}
		return result;
	}

	/** Plans changes to one entry's variants and complex forms. */
	private void planEntryLinks(FlexEntryLinkChange change) throws FlexEditException {
		String entryId = change.getEntryId();
		List<WorkingLink> links = new ArrayList<>();
		// Working copies start with no targets; only components named in the change are put back,
		// so any target the change leaves out is removed.
		for (FlexLinkIndex.Link link : mLinks.getLinksOwnedBy(entryId)) {
			if (LEX_ENTRY_REF.equals(link.mClass)) {
				WorkingLink entryRef = new WorkingLink(link.mId, "", false);
				entryRef.mComplexForm = link.isComplexForm();
				entryRef.mTypes.addAll(link.mTypes);
				entryRef.mOriginal.addAll(link.mTargets);
				entryRef.mOriginalPrimary.addAll(link.mPrimary);
				entryRef.mOriginalShownIn.addAll(link.mShownIn);
				entryRef.mShownIn.addAll(link.mShownIn);
				links.add(entryRef);
			}
		}
		mEntryRefs.put(entryId, links);
		List<FlexEntryLinkChange.Component> unmatched = new ArrayList<>();
		for (FlexEntryLinkChange.Component component : change.getComponents()) {
			String targetId = component.getTargetId();
			String targetClass = getObjectClass(targetId);
			// The target must be an entry or a sense, and may be neither this entry nor one of its
			// own senses.
			if ((!LEX_ENTRY.equals(targetClass) && !LEX_SENSE.equals(targetClass))
					|| entryId.equals(targetId) || entryId.equals(getOwningEntry(targetId))) {
				throw new FlexEditException(FlexEditException.Reason.LINK, "",
						"An entry link is to the entry itself or to something missing: " + targetId);
			}
			// Deleted targets are checked first and then skipped.
			if (isRemoved(targetId))
				continue;
			Set<String> names = new LinkedHashSet<>(component.getTypes());
			WorkingLink match = null;
			for (WorkingLink link : links) {
				// First pass: a component returns to an existing link of the same kind and type
				// names that already had this target and has not yet been refilled, so repeated
				// targets fill separate links.
				if (match == null && link.mComplexForm == component.isComplexForm()
						&& getTypeNames(link).equals(names) && link.mOriginal.contains(targetId)
						&& !link.mTargets.contains(targetId))
					match = link;
			}
			if (match != null)
				match.mTargets.add(targetId);
			else
				unmatched.add(component);
		}
		for (FlexEntryLinkChange.Component component : unmatched) {
			Set<String> names = new LinkedHashSet<>(component.getTypes());
			WorkingLink match = null;
			// Second pass: an unmatched complex form joins the first complex-form link with the
			// same type names that still has targets, which can be a link created earlier in this
			// loop; an unmatched variant always gets a new LexEntryRef.
			for (WorkingLink link : links) {
				if (match == null && component.isComplexForm() && link.mComplexForm
						&& getTypeNames(link).equals(names) && !link.mTargets.isEmpty())
					match = link;
			}
			if (match == null) {
				match = new WorkingLink(UUID.randomUUID().toString(), "", true);
				match.mComplexForm = component.isComplexForm();
				// Type names are resolved to IDs here, and an unknown name throws.
				match.mTypes.addAll(getEntryTypeIds(component));
				links.add(match);
			}
			match.mTargets.add(component.getTargetId());
			if (component.isComplexForm())
				match.mShownIn.add(component.getTargetId());
		}
		// The entry is queued even when no link actually changed.
		addEditedObject(entryId);
	}

	/** Returns the type names in a working link. */
	private Set<String> getTypeNames(WorkingLink link) {
		Set<String> result = new LinkedHashSet<>();
		for (String typeId : link.mTypes) {
			String name = mLinks.getName(typeId);
			// Types without names are left out, and the comparison with the component's names
			// ignores order because it uses Set.equals.
			if (!name.isEmpty())
				result.add(name);
		}
		return result;
	}

	/** Returns the entry type IDs for a component's type names. */
	private Set<String> getEntryTypeIds(FlexEntryLinkChange.Component component) throws FlexEditException {
		// The lookup uses the complex-form table or the variant table, depending on the
		// component's kind.
		Map<String, String> typeIds = mLinks.getEntryTypes(component.isComplexForm());
		Set<String> result = new LinkedHashSet<>();
		for (String type : component.getTypes()) {
			String typeId = typeIds.get(type);
			if (typeId == null) {
				throw new FlexEditException(FlexEditException.Reason.AMBIGUOUS_CHOICE, type,
						"The variant or complex-form type is missing or ambiguous in the FieldWorks project: "
								+ type);
			}
			result.add(typeId);
		}
		return result;
	}

	/** Converts the working model into output operations. */
	private void finish() {
		for (List<WorkingLink> references : mReferences.values()) {
			for (WorkingLink reference : references) {
				if (reference.mNew) {
					// A new reference is written only with two or more targets: it is owned by its
					// LexRefType and then appended to that type's Members.
					if (reference.mTargets.size() >= 2) {
						mNewObjects.add(new FlexNewObject(LEX_REFERENCE, reference.mId, reference.mTypeId)
								.addReferences("Targets", "r", reference.mTargets));
						mAddedReferences.add(new String[] { reference.mTypeId, "Members", reference.mId, "o" });
					}
				} else if (reference.mTargets.size() < 2) {
					if (!reference.mOriginal.equals(reference.mTargets))
						mRemovals.add(reference.mId);
				} else {
					mKeptLinks.add(reference.mId);
					addFieldChanges(reference.mId, "Targets", reference.mOriginal, reference.mTargets);
				}
			}
		}
		// Entry links are finished after all cross-references.
		for (Map.Entry<String, List<WorkingLink>> entry : mEntryRefs.entrySet())
			for (WorkingLink link : entry.getValue())
				finishEntryRef(entry.getKey(), link);
	}

	/** Adds output operations for one entry link. */
	private void finishEntryRef(String entryId, WorkingLink link) {
		if (link.mNew) {
			// The new LexEntryRef is owned by the entry.
			FlexNewObject entryRef = new FlexNewObject(LEX_ENTRY_REF, link.mId, entryId);
			if (link.mComplexForm && !link.mTypes.isEmpty())
				entryRef.addReferences("ComplexEntryTypes", "r", new ArrayList<>(link.mTypes));
			entryRef.addReferences("ComponentLexemes", "r", link.mTargets);
			entryRef.addValue("HideMinorEntry", "0");
			// The first target becomes the primary lexeme; a new link always has at least one
			// target because it is created while adding one.
			entryRef.addReferences("PrimaryLexemes", "r", link.mTargets.subList(0, 1));
			// RefType is 1 for a complex form and 0 for a variant.
			entryRef.addValue("RefType", link.mComplexForm ? "1" : "0");
			if (link.mComplexForm)
				entryRef.addReferences("ShowComplexFormsIn", "r", link.mShownIn);
			if (!link.mComplexForm && !link.mTypes.isEmpty())
				entryRef.addReferences("VariantEntryTypes", "r", new ArrayList<>(link.mTypes));
			mNewObjects.add(entryRef);
			// The new object is appended to the entry's EntryRefs.
			mAddedReferences.add(new String[] { entryId, "EntryRefs", link.mId, "o" });
			return;
		}
		// An existing link with no targets left is removed.
		if (link.mTargets.isEmpty()) {
			mRemovals.add(link.mId);
			return;
		}
		mKeptLinks.add(link.mId);
		addFieldChanges(link.mId, "ComponentLexemes", link.mOriginal, link.mTargets);
		// Primary lexemes that are no longer targets are detached; none are added for existing
		// links.
		for (String targetId : link.mOriginalPrimary) {
			if (!link.mTargets.contains(targetId))
				mDetachments.add(new FlexObjectIndex.Link(link.mId, LEX_ENTRY_REF, "PrimaryLexemes", targetId));
		}
		List<String> shownIn = new ArrayList<>(link.mShownIn);
		// Only shown-in targets that are still components are kept.
		shownIn.retainAll(link.mTargets);
		addFieldChanges(link.mId, "ShowComplexFormsIn", link.mOriginalShownIn, shownIn);
	}

	/** Adds minimal detach and attach work for a changed reference field. */
	private void addFieldChanges(String objectId, String fieldName, List<String> original, List<String> targets) {
		// The fields are compared as sets: original [A, B, C] and targets [B, D] detach A and C
		// and attach D, and a change in order alone produces no work.
		Set<String> wanted = new HashSet<>(targets);
		Set<String> existing = new HashSet<>(original);
		for (String targetId : original) {
			if (!wanted.contains(targetId)) {
				mDetachments.add(new FlexObjectIndex.Link(objectId,
						mIndex.getObjectIndex().getObjectClass(objectId), fieldName, targetId));
			}
		}
		for (String targetId : targets) {
			if (!existing.contains(targetId))
				mAddedReferences.add(new String[] { objectId, fieldName, targetId, "r" });
		}
	}

	/** Uses the new-object classes before falling back to the original index. */
	private String getObjectClass(String objectId) {
		// New-object classes take priority over the index.
		String result = mNewObjectClasses.get(objectId);
		return result != null ? result : mIndex.getObjectIndex().getObjectClass(objectId);
	}

	/** Returns the entry that is or owns an object. */
	private String getOwningEntry(String objectId) {
		// An entry is its own owning entry; for anything else the index decides, and the result
		// may be null.
		return LEX_ENTRY.equals(getObjectClass(objectId)) ? objectId : mIndex.getOwningEntry(objectId);
	}

	/** Returns true when an object or an ancestor is deleted. */
	private boolean isRemoved(String objectId) {
		boolean result = false;
		Set<String> visited = new HashSet<>();
		// Walks up the owner chain until an owner is removed, the owner is null, or an ID repeats;
		// the visited set stops cycles.
		for (String current = objectId; !result && current != null && visited.add(current);
				current = mIndex.getObjectIndex().getOwner(current))
			result = mRemovedObjects.contains(current);
		return result;
	}

	/** Queues an existing entry for rewriting. */
	private void addEditedObject(String objectId) {
		String entryId = getOwningEntry(objectId);
		// Entries created in this edit are not queued.
		if (entryId != null && !mNewObjectClasses.containsKey(entryId))
			mEditedEntries.add(entryId);
	}

	/** Returns an unordered object pair key. */
	private static String getPairKey(String first, String second) {
		// The two IDs are put in lexical order and joined by a unit separator, so A-B and B-A give
		// the same key.
		return first.compareTo(second) < 0 ? first + '\u001f' + second : second + '\u001f' + first;
	}
}
