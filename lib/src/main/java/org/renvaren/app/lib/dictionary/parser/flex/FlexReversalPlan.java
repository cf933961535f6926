/*
 * Accumulates the edits that FlexReversalIndex.plan decides for a list of reversal changes. create
 * runs every change against one shared plan, so a node created for one change is found again by
 * findOrCreateNode for a later change with the same index, parent, writing system and form.
 * Existing entries that receive references are tracked as kept. New entries are held until
 * getNewObjects turns them into FlexNewObject records in creation order.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reversal edits collected for one output pass.
 *
 * <p>Text replacements inside existing entries are kept as renames. When a
 * sense moves to a different path, the sense is detached from each removed
 * path and attached to each missing path, creating new entries as needed.
 */
final class FlexReversalPlan
{
	private final List<FlexTextUpdate> mRenames = new ArrayList<FlexTextUpdate>();
	private final List<FlexObjectIndex.Link> mDetachments = new ArrayList<FlexObjectIndex.Link>();
	/**
	 * New entries by generated id; insertion order fixes the order of getNewObjects.
	 */
	private final Map<String, NewNode> mNewNodes = new LinkedHashMap<String, NewNode>();
	/**
	 * Each row is owner id, field, target id and a link code; "r" is used for Senses, and "o" for
	 * Entries and Subentries.
	 */
	private final List<String[]> mReferences = new ArrayList<String[]>();
	/**
	 * Existing entries that gain a Senses or Subentries reference in this plan.
	 */
	private final Set<String> mKept = new HashSet<String>();

	static FlexReversalPlan create(FlexReversalIndex index,
		List<FlexReversalChange> changes) throws FlexEditException
	{
		FlexReversalPlan result = new FlexReversalPlan();
		for (FlexReversalChange change : changes)
			index.plan(change, result);
		return result;
	}

	void addRenames(List<FlexTextUpdate> updates)
	{
		mRenames.addAll(updates);
	}

	void detach(String entryId, String senseId)
	{
		mDetachments.add(new FlexObjectIndex.Link(entryId, "ReversalIndexEntry", "Senses", senseId));
	}

	/**
	 * A new node carries the sense in its own Senses list, while an existing node gets a reference
	 * row and is marked kept.
	 */
	void attach(String entryId, String senseId)
	{
		if (mNewNodes.containsKey(entryId))
		{
			mNewNodes.get(entryId).mSenseIds.add(senseId);
		}
		else
		{
			mReferences.add(new String[] {entryId, "Senses", senseId, "r"});
			mKept.add(entryId);
		}
	}

	/**
	 * Returns the id of a new node matching all four keys, or creates one with a random UUID and
	 * links it to its owner. The owner is the index's Entries when parentId is null, the parent's
	 * subentry list when the parent is itself new, and otherwise a Subentries reference on the
	 * existing parent. Only new nodes are searched; the caller matches existing entries.
	 */
	String findOrCreateNode(String indexId, String parentId, String writingSystem,
		String form)
	{
		String match = null;
		for (NewNode node : mNewNodes.values())
		{
			if (match == null && node.mIndexId.equals(indexId) &&
				String.valueOf(node.mParentId).equals(String.valueOf(parentId)) &&
				node.mWritingSystem.equals(writingSystem) && node.mForm.equals(form))
			{
				match = node.mId;
			}
		}
		if (match == null)
		{
			NewNode node = new NewNode(UUID.randomUUID().toString(), indexId, parentId,
				writingSystem, form);
			mNewNodes.put(node.mId, node);
			if (parentId == null)
				mReferences.add(new String[] {indexId, "Entries", node.mId, "o"});
			else if (mNewNodes.containsKey(parentId))
				mNewNodes.get(parentId).mSubentryIds.add(node.mId);
			else
			{
				mReferences.add(new String[] {parentId, "Subentries", node.mId, "o"});
				mKept.add(parentId);
			}
			match = node.mId;
		}
		return match;
	}

	List<FlexTextUpdate> getRenames()
	{
		return mRenames;
	}

	List<FlexObjectIndex.Link> getDetachments()
	{
		return mDetachments;
	}

	Set<String> getKeptNodes()
	{
		return Collections.unmodifiableSet(mKept);
	}

	List<String[]> getReferences()
	{
		return mReferences;
	}

	List<FlexNewObject> getNewObjects()
	{
		List<FlexNewObject> result = new ArrayList<FlexNewObject>();
		for (NewNode node : mNewNodes.values())
		{
			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put(node.mWritingSystem, node.mForm);
			FlexNewObject object = new FlexNewObject("ReversalIndexEntry", node.mId,
				node.mParentId != null ? node.mParentId : node.mIndexId);
			object.addUnicode("ReversalForm", form);
			if (!node.mSenseIds.isEmpty())
				object.addReferences("Senses", "r", node.mSenseIds);
			if (!node.mSubentryIds.isEmpty())
				object.addReferences("Subentries", "o", node.mSubentryIds);
			result.add(object);
		}
		return result;
	}

	private static final class NewNode
	{
		private final String mId;
		private final String mIndexId;
		private final String mParentId;
		private final String mWritingSystem;
		private final String mForm;
		private final List<String> mSenseIds = new ArrayList<String>();
		private final List<String> mSubentryIds = new ArrayList<String>();

		NewNode(String id, String indexId, String parentId, String writingSystem,
			String form)
		{
			mId = id;
			mIndexId = indexId;
			mParentId = parentId;
			mWritingSystem = writingSystem;
			mForm = form;
		}
	}
}
