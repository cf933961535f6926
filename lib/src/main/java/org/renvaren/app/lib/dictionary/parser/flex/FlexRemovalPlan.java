/*
 * Works out, before the XML is rewritten, which objects to remove and which references to detach.
 * create applies the explicit detachments first, then removes each requested object together with
 * everything it owns, and detaches it from its owner. It then resolves every reference to a
 * removed object: reversal senses, relation targets and complex-form components are detached,
 * which can cascade into removing the now-empty referrer, and any other reference is recorded as
 * blocking. A blocking reference whose referrer was not removed as well makes create fail.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class FlexRemovalPlan {
    /**
     * LexEntryRef fields whose references are detached rather than blocking.
     */
    private static final List<String> COMPONENT_FIELDS = Arrays.asList("ComponentLexemes",
        "PrimaryLexemes", "ShowComplexFormsIn");

    private final FlexObjectIndex mObjects;
    private final FlexLinkIndex mLinks;
    /**
     * Insertion order follows each requested object and then the objects it owns, depth first.
     */
    private final Set<String> mRemoved = new LinkedHashSet<>();
    private final Set<String> mDetached = new HashSet<>();
    /**
     * Checked only at the end of create, because a later removal may still take out the referrer.
     */
    private final List<FlexObjectIndex.Link> mBlocking = new ArrayList<>();
    /**
     * Objects here are never removed merely because they became empty or lost their targets.
     */
    private final Set<String> mKept;

    private FlexRemovalPlan(FlexObjectIndex objects, FlexLinkIndex links, Set<String> kept)
    {
        mObjects = objects;
        mLinks = links;
        mKept = kept;
    }

    static FlexRemovalPlan create(FlexProjectIndex index, Collection<String> objectIds,
        List<FlexObjectIndex.Link> detachments, Set<String> kept) throws FlexEditException
    {
        FlexRemovalPlan result = new FlexRemovalPlan(index.getObjectIndex(), index.getLinkIndex(),
            kept);
        for (FlexObjectIndex.Link detachment : detachments) {
            result.detach(detachment.mObjectId, detachment.mFieldName, detachment.mTargetId);
            result.removeIfEmpty(detachment.mObjectId);
        }
        for (String objectId : objectIds) {
            result.remove(objectId);
        }
        for (FlexObjectIndex.Link link : result.mBlocking) {
            if (!result.mRemoved.contains(link.mObjectId)) {
                throw new FlexEditException(FlexEditException.Reason.REFERENCED,
                    link.mObjectClass, "Object " + link.mTargetId + " is used by " +
                    link.mObjectClass + " " + link.mObjectId + " in its " + link.mFieldName +
                    " field");
            }
        }
        return result;
    }

    Set<String> getRemovedObjects()
    {
        return mRemoved;
    }

    boolean isDetached(String objectId, String fieldName, String targetId)
    {
        return mDetached.contains(getKey(objectId, fieldName, targetId));
    }

    boolean isEmpty()
    {
        return mRemoved.isEmpty() && mDetached.isEmpty();
    }

    /**
     * Duplicates return at once, and an id the index lacks throws OUT_OF_DATE. All owned objects
     * are marked before any reference is examined, so links between objects removed together are
     * ignored by handleReference.
     */
    private void remove(String objectId) throws FlexEditException
    {
        if (mRemoved.contains(objectId)) {
            return;
        } else if (!mObjects.hasObject(objectId)) {
            throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
                "An object to remove is missing from the FieldWorks source: " + objectId);
        }
        List<String> removed = new ArrayList<>();
        addOwnedObjects(objectId, removed);
        String owner = mObjects.getOwner(objectId);
        String owningField = mObjects.getOwningField(objectId);
        // An owner that is already being removed needs no detachment.
        if ((owner != null) && (owningField != null) && !mRemoved.contains(owner)) {
            detach(owner, owningField, objectId);
            removeIfEmpty(owner);
        }
        for (String removedId : removed) {
            for (FlexObjectIndex.Link link : mObjects.getReferencesTo(removedId)) {
                handleReference(link);
            }
        }
    }

    /**
     * The add check stops recursion on objects already marked.
     */
    private void addOwnedObjects(String objectId, List<String> removed)
    {
        if (mRemoved.add(objectId)) {
            removed.add(objectId);
            for (FlexObjectIndex.Link link : mObjects.getOwnedObjects(objectId)) {
                addOwnedObjects(link.mTargetId, removed);
            }
        }
    }

    private void handleReference(FlexObjectIndex.Link link) throws FlexEditException
    {
        if (mRemoved.contains(link.mObjectId) || isDetached(link.mObjectId, link.mFieldName,
            link.mTargetId)) {
            return;
        } else if ("ReversalIndexEntry".equals(link.mObjectClass) &&
            "Senses".equals(link.mFieldName)) {
            detach(link.mObjectId, link.mFieldName, link.mTargetId);
            removeIfEmpty(link.mObjectId);
        } else if ("LexReference".equals(link.mObjectClass) && "Targets".equals(link.mFieldName)) {
            List<String> targets = mObjects.getReferencedObjects(link.mObjectId, "Targets");
            // Removing the first target of a non-symmetric relation removes the whole relation,
            // for example the head of a tree relation. The relation's owner is the type looked up
            // in the link index.
            boolean isWhole = !targets.isEmpty() && targets.get(0).equals(link.mTargetId) &&
                (mLinks.getMapping(mObjects.getOwner(link.mObjectId)) !=
                FlexLinkIndex.Mapping.SYMMETRIC);
            detach(link.mObjectId, link.mFieldName, link.mTargetId);
            // Otherwise the relation goes once fewer than two targets remain; a pair that loses
            // one member keeps only 1 and is removed.
            if (!mKept.contains(link.mObjectId) && (isWhole ||
                (countRemaining(link.mObjectId, "Targets") < 2))) {
                remove(link.mObjectId);
            }
        } else if ("LexEntryRef".equals(link.mObjectClass) &&
            COMPONENT_FIELDS.contains(link.mFieldName)) {
            detach(link.mObjectId, link.mFieldName, link.mTargetId);
            // Only ComponentLexemes decide removal, so detaching a PrimaryLexemes reference alone
            // keeps the entry ref while any component remains.
            if (!mKept.contains(link.mObjectId) &&
                (countRemaining(link.mObjectId, "ComponentLexemes") == 0)) {
                remove(link.mObjectId);
            }
        } else {
            // Any other reference blocks the removal unless the referring object is removed too.
            mBlocking.add(link);
        }
    }

    /**
     * Only reversal index entries qualify. One is removed when no sense remains and it has no
     * subentry that survives.
     */
    private void removeIfEmpty(String objectId) throws FlexEditException
    {
        if ("ReversalIndexEntry".equals(mObjects.getObjectClass(objectId)) &&
            !mRemoved.contains(objectId) && !mKept.contains(objectId) &&
            (countRemaining(objectId, "Senses") == 0)) {
            boolean hasSubentries = false;
            for (FlexObjectIndex.Link link : mObjects.getOwnedObjects(objectId)) {
                if ("Subentries".equals(link.mFieldName) && !mRemoved.contains(link.mTargetId))
                {
                    hasSubentries = true;
                }
            }
            if (!hasSubentries) {
                remove(objectId);
            }
        }
    }

    /**
     * Counts targets that are neither detached nor removed. For example, Targets [A, B, C] with A
     * removed and B detached gives 1.
     */
    private int countRemaining(String objectId, String fieldName)
    {
        int result = 0;
        for (String targetId : mObjects.getReferencedObjects(objectId, fieldName)) {
            if (!isDetached(objectId, fieldName, targetId) && !mRemoved.contains(targetId)) {
                result++;
            }
        }
        return result;
    }

    private void detach(String objectId, String fieldName, String targetId)
    {
        mDetached.add(getKey(objectId, fieldName, targetId));
    }

    /**
     * The unit separator keeps keys distinct, so ("a", "bc") and ("ab", "c") do not collide.
     */
    private static String getKey(String objectId, String fieldName, String targetId)
    {
        return objectId + '\u001f' + fieldName + '\u001f' + targetId;
    }
}
