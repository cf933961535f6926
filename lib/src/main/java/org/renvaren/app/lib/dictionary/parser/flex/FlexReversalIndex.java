/*
 * Loads the reversal indexes of a FieldWorks XML file through a SAX handler, then turns a sense's
 * edited reversal text into planned changes. The handler from getHandler fills the shared node map
 * and index list, so parsing has to finish before plan or getTextUpdates is called. plan first
 * tries a pure rename of the existing entries through getTextUpdates. A rename needs the same
 * number of paths, the same depth on each, and no entry shared with another sense. When it is
 * refused, plan falls back to movePaths, which detaches the sense from paths that vanished and
 * attaches it to new ones, recording everything in a FlexReversalPlan.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Selective reader for FieldWorks reversal indexes.
 *
 * <p>FieldWorks stores reversal entries as a small tree. An edited value is
 * one replacement string per sense, using semicolons for alternate paths and
 * colons for nested levels. This class therefore computes one complete text
 * replacement for every path ending at the edited sense and verifies that
 * each matching path can be addressed independently.
 */
final class FlexReversalIndex
{
	/**
	 * Every parsed reversal entry by its guid, across all indexes; an entry whose guid attribute
	 * is missing is never stored here.
	 */
	private final Map<String, ReversalNode> mNodes = new HashMap<String, ReversalNode>();
	/**
	 * Indexes in document order; each holds its writing system and the ids of its top-level
	 * entries.
	 */
	private final List<ReversalIndex> mIndexes = new ArrayList<ReversalIndex>();

	/**
	 * Each returned handler adds into the same node map and index list, so parsing a file twice
	 * would list its indexes twice and make the writing-system lookup ambiguous.
	 */
	DefaultHandler getHandler()
	{
		return new ReversalHandler();
	}

	/**
	 * Builds one ReversalForm text update per entry on the sense's paths, pairing the i-th
	 * collected path with the i-th replacement path, where collected order is the depth-first
	 * order of entries and subentries in the file. For example, paths [fast] and [go, quickly]
	 * with replacement "rapid; go : swiftly" give fast→rapid, go→go and quickly→swiftly. It throws
	 * instead of returning a partial result whenever the edit would change structure or touch an
	 * entry another sense also uses.
	 */
	List<FlexTextUpdate> getTextUpdates(String senseId, String writingSystem,
		String replacement) throws FlexEditException
	{
		// A blank value or a lone asterisk means removing the sense, which this method refuses;
		// plan handles that case through movePaths instead.
		if (replacement.trim().isEmpty() || "*".equals(replacement.trim()))
			throw new FlexEditException(FlexEditException.Reason.REVERSAL_STRUCTURE, "Removing a sense from a FieldWorks reversal index is not supported safely yet.");

		List<ReversalPath> paths = new ArrayList<ReversalPath>();
		List<ReversalPath> others = new ArrayList<ReversalPath>();
		int matchingIndexes = 0;
		for (ReversalIndex index : mIndexes)
		{
			if (!writingSystem.equals(index.mWritingSystem))
				continue;
			matchingIndexes++;
			// Guards only the current descent, and starts fresh for each index.
			Set<String> seen = new HashSet<String>();
			for (String id : index.mEntryIds)
				collectPaths(id, new ArrayList<ReversalNode>(), senseId,
					writingSystem, paths, others, seen);
		}
		// Zero or several indexes for the writing system, or a sense that no path reaches, both
		// count as the source being out of date.
		if (matchingIndexes != 1 || paths.isEmpty())
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE, "The FieldWorks reversal index is missing or ambiguous for writing system " + writingSystem + ".");

		List<String[]> replacementPaths = splitPaths(replacement);
		// Paths are paired by position, so the counts must match; adding or dropping a path is
		// left to movePaths.
		if (replacementPaths.size() != paths.size())
			throw new FlexEditException(FlexEditException.Reason.REVERSAL_STRUCTURE, "Changing the number of FieldWorks reversal paths is not supported safely yet.");

		Map<String, String> updates = new HashMap<String, String>();
		for (int i = 0; i < paths.size(); i++)
		{
			ReversalPath path = paths.get(i);
			String[] levels = replacementPaths.get(i);
			if (levels.length != path.mNodes.size())
				throw new FlexEditException(FlexEditException.Reason.REVERSAL_STRUCTURE, "Changing the hierarchy of a FieldWorks reversal path is not supported safely yet.");
			for (int level = 0; level < levels.length; level++)
			{
				ReversalNode node = path.mNodes.get(level);
				// Renaming a node that also lies on another sense's path would change that sense's
				// text too, so any overlap aborts the whole update.
				for (ReversalPath other : others)
				{
					if (other.contains(node.mId))
						throw new FlexEditException(FlexEditException.Reason.SHARED, "A FieldWorks reversal entry is shared with another sense: " + node.mId);
				}
				// Two paths of the same sense can share a parent, as in "go : quickly; go :
				// slowly", so one entry may receive the same text twice but never two different
				// texts.
				String previous = updates.put(node.mId, levels[level]);
				if (previous != null && !previous.equals(levels[level]))
					throw new FlexEditException(FlexEditException.Reason.SHARED, "Conflicting edits target the same FieldWorks reversal entry: " + node.mId);
			}
		}

		List<FlexTextUpdate> result = new ArrayList<FlexTextUpdate>();
		// Results come out in HashMap iteration order, not in path order.
		for (Map.Entry<String, String> update : updates.entrySet())
		{
			ReversalNode node = mNodes.get(update.getKey());
			result.add(new FlexTextUpdate(node.mId, "ReversalForm",
				writingSystem, update.getValue()));
		}
		return result;
	}

	/**
	 * Records in the plan what one change needs: nothing when the writing system has no index and
	 * the value is empty, renames when the path shape is unchanged, and otherwise detach and
	 * attach steps.
	 */
	void plan(FlexReversalChange change, FlexReversalPlan plan) throws FlexEditException
	{
		String writingSystem = change.getWritingSystem();
		String replacement = change.getValue().trim();
		// An empty value or "*" becomes an empty wanted list, which makes movePaths detach every
		// current path.
		List<String[]> wanted = replacement.isEmpty() || "*".equals(replacement) ?
			new ArrayList<String[]>() : splitPaths(replacement);
		List<ReversalIndex> matches = new ArrayList<ReversalIndex>();
		for (ReversalIndex index : mIndexes)
		{
			if (writingSystem.equals(index.mWritingSystem))
				matches.add(index);
		}
		// Several matching indexes are always an error, but a missing index is one only when paths
		// are wanted.
		if (matches.size() > 1 || (matches.isEmpty() && !wanted.isEmpty()))
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE, "The FieldWorks reversal index is missing or ambiguous for writing system " + writingSystem + ".");
		if (matches.isEmpty())
			return;

		ReversalIndex index = matches.get(0);
		List<ReversalPath> current = new ArrayList<ReversalPath>();
		List<ReversalPath> others = new ArrayList<ReversalPath>();
		Set<String> seen = new HashSet<String>();
		for (String id : index.mEntryIds)
		{
			collectPaths(id, new ArrayList<ReversalNode>(), change.getSenseId(),
				writingSystem, current, others, seen);
		}
		List<FlexTextUpdate> textUpdates = null;
		// A rename is tried only when the path counts match. Any FlexEditException from
		// getTextUpdates, such as a changed depth or a shared entry, is swallowed so the move
		// below can handle the edit.
		if (!current.isEmpty() && current.size() == wanted.size())
		{
			try
			{
				textUpdates = getTextUpdates(change.getSenseId(), writingSystem,
					replacement);
			}
			catch (FlexEditException e)
			{
				textUpdates = null;
			}
		}
		if (textUpdates != null)
		{
			plan.addRenames(textUpdates);
			return;
		}

		movePaths(index, change.getSenseId(), writingSystem, current, wanted, plan);
	}

	/**
	 * Moves the sense between paths by comparing their texts. A current path absent from wanted is
	 * detached at its last node. A wanted path absent from current is walked level by level from
	 * the index root, reusing the first existing child whose form matches and otherwise asking the
	 * plan to find or create the node. Paths present in both are left alone.
	 */
	private void movePaths(ReversalIndex index, String senseId, String writingSystem,
		List<ReversalPath> current, List<String[]> wanted, FlexReversalPlan plan)
	{
		// Paths are compared as keys joined with the unit separator character.
		Set<String> wantedKeys = new HashSet<String>();
		for (String[] path : wanted)
			wantedKeys.add(String.join("\u001F", path));
		Set<String> currentKeys = new HashSet<String>();
		for (ReversalPath path : current)
		{
			List<String> forms = new ArrayList<String>();
			for (ReversalNode node : path.mNodes)
				forms.add(node.getForm(writingSystem));
			String key = String.join("\u001F", forms);
			currentKeys.add(key);
			if (!wantedKeys.contains(key))
				plan.detach(path.mNodes.get(path.mNodes.size() - 1).mId, senseId);
		}
		for (String[] path : wanted)
		{
			if (currentKeys.contains(String.join("\u001F", path)))
				continue;
			String parentId = null;
			for (String form : path)
			{
				// A parent missing from mNodes was created by the plan at an earlier level, so it
				// has no parsed children and the lookup falls through to findOrCreateNode, which
				// searches the plan's new nodes.
				List<String> children = parentId == null ? index.mEntryIds :
					mNodes.containsKey(parentId) ? mNodes.get(parentId).mSubentryIds :
					new ArrayList<String>();
				String match = null;
				for (String childId : children)
				{
					ReversalNode child = mNodes.get(childId);
					// The first matching child wins; later siblings with the same form are
					// ignored.
					if (match == null && child != null &&
						form.equals(child.getForm(writingSystem)))
					{
						match = childId;
					}
				}
				if (match == null)
					match = plan.findOrCreateNode(index.mId, parentId,
						writingSystem, form);
				parentId = match;
			}
			// parentId now holds the leaf of the wanted path; the loop ran at least once because
			// splitPaths never yields an empty level array.
			plan.attach(parentId, senseId);
		}
	}

	/**
	 * Depth-first walk that records, for each sense linked from a node, the path of ancestors
	 * leading to it. A node with no form in the writing system is left out of the path, but its
	 * subentries are still visited. Its own sense links are recorded only when some ancestor had a
	 * form. The active set holds only the ids on the current descent, so a cycle stops the walk
	 * while a node reachable by two routes is visited on each.
	 */
	private void collectPaths(String id, List<ReversalNode> parents, String senseId,
		String writingSystem, List<ReversalPath> targets, List<ReversalPath> others,
		Set<String> active)
	{
		ReversalNode node = mNodes.get(id);
		if (node == null || !active.add(id))
			return;
		// Copied so that sibling subentries each extend their own path rather than one shared
		// list.
		List<ReversalNode> path = new ArrayList<ReversalNode>(parents);
		if (!node.getForm(writingSystem).isEmpty())
			path.add(node);
		if (!path.isEmpty())
		{
			for (String referencedSenseId : node.mSenseIds)
			{
				ReversalPath sensePath = new ReversalPath(path, referencedSenseId);
				if (senseId.equals(referencedSenseId))
					targets.add(sensePath);
				else
					others.add(sensePath);
			}
		}
		for (String subentryId : node.mSubentryIds)
			collectPaths(subentryId, path, senseId, writingSystem, targets, others, active);
		active.remove(id);
	}

	/**
	 * Splits "a : b; c" into [a, b] and [c], dropping whitespace around separators. String.split
	 * drops trailing empty pieces, so a final semicolon or colon is ignored, while an empty piece
	 * before or between separators is rejected.
	 */
	private List<String[]> splitPaths(String value) throws FlexEditException
	{
		List<String[]> result = new ArrayList<String[]>();
		for (String path : value.split("\\s*;\\s*"))
		{
			String[] levels = path.trim().split("\\s*:\\s*");
			if (path.trim().isEmpty())
				throw new FlexEditException(FlexEditException.Reason.REVERSAL_STRUCTURE, "A FieldWorks reversal path cannot be blank.");
			for (String level : levels)
			{
				if (level.trim().isEmpty())
					throw new FlexEditException(FlexEditException.Reason.REVERSAL_STRUCTURE, "A FieldWorks reversal path contains an empty hierarchy level.");
			}
			result.add(levels);
		}
		return result;
	}

	/**
	 * Top-level container for one writing system; mEntryIds lists its Entries references in file
	 * order.
	 */
	private static final class ReversalIndex
	{
		private final String mId;
		private String mWritingSystem = "";
		private final List<String> mEntryIds = new ArrayList<String>();

		ReversalIndex(String id)
		{
			mId = id;
		}
	}

	/**
	 * One reversal entry: its forms keyed by writing system, the ids of its subentries and the
	 * sense ids it points to.
	 */
	private static final class ReversalNode
	{
		private final String mId;
		private final Map<String, String> mForms = new HashMap<String, String>();
		private final List<String> mSubentryIds = new ArrayList<String>();
		private final List<String> mSenseIds = new ArrayList<String>();

		ReversalNode(String id)
		{
			mId = id;
		}

		String getForm(String writingSystem)
		{
			// A missing form reads as an empty string, which collectPaths treats as a level to
			// skip.
			return mForms.getOrDefault(writingSystem, "");
		}
	}

	/**
	 * Unmodifiable snapshot of the entries from a top-level entry down to the one that links the
	 * sense.
	 */
	private static final class ReversalPath
	{
		private final List<ReversalNode> mNodes;
		private final String mSenseId;

		ReversalPath(List<ReversalNode> nodes, String senseId)
		{
			mNodes = Collections.unmodifiableList(new ArrayList<ReversalNode>(nodes));
			mSenseId = senseId;
		}

		boolean contains(String id)
		{
			for (ReversalNode node : mNodes)
			{
				if (id.equals(node.mId))
					return true;
			}
			return false;
		}
	}

	/**
	 * Keeps a stack of open element names and their ws attributes, so each element can be judged
	 * by its direct parent. mCurrent is the rt object being read, and text is captured from
	 * beginText until the end tag of the same-named element.
	 */
	private final class ReversalHandler extends DefaultHandler
	{
		private final List<String> mElements = new ArrayList<String>();
		private final List<String> mWritingSystems = new ArrayList<String>();

		private Object mCurrent;
		private String mTextElement;
		private String mTextWritingSystem;
		private StringBuilder mText;

		@Override
		public void startElement(String uri, String localName, String qName,
			Attributes attributes)
		{
			// An rt of any other class leaves mCurrent as it is, and that rt's end tag resets
			// mCurrent to null.
			if ("rt".equals(qName))
			{
				String type = attributes.getValue("class");
				if ("ReversalIndex".equals(type))
					mCurrent = new ReversalIndex(attributes.getValue("guid"));
				else if ("ReversalIndexEntry".equals(type))
					mCurrent = new ReversalNode(attributes.getValue("guid"));
			}

			// Read before qName is pushed, so this is the enclosing element.
			String parentXmlElement = mElements.isEmpty() ?
				"" : mElements.get(mElements.size() - 1);
			if (mCurrent instanceof ReversalIndex && "Uni".equals(qName) &&
				"WritingSystem".equals(parentXmlElement))
			{
				beginText("", qName);
			}
			else if (mCurrent instanceof ReversalNode && "AUni".equals(qName) &&
				"ReversalForm".equals(parentXmlElement))
			{
				beginText(attributes.getValue("ws"), qName);
			}
			else if (mCurrent instanceof ReversalNode && "Run".equals(qName) &&
				("AStr".equals(parentXmlElement) || "Str".equals(parentXmlElement)) &&
				mElements.size() >= 2 &&
				"ReversalForm".equals(mElements.get(mElements.size() - 2)))
			{
				String writingSystem = attributes.getValue("ws");
				// A Run without its own ws takes the ws attribute of its direct parent AStr or
				// Str. If that is absent too, the null writing system makes endElement drop the
				// text.
				if (writingSystem == null && !mWritingSystems.isEmpty())
					writingSystem = mWritingSystems.get(mWritingSystems.size() - 1);
				beginText(writingSystem, qName);
			}

			if (mCurrent instanceof ReversalIndex && "objsur".equals(qName) &&
				"Entries".equals(parentXmlElement))
			{
				((ReversalIndex)mCurrent).mEntryIds.add(attributes.getValue("guid"));
			}
			if (mCurrent instanceof ReversalNode && "objsur".equals(qName))
			{
				String id = attributes.getValue("guid");
				if ("Subentries".equals(parentXmlElement))
					((ReversalNode)mCurrent).mSubentryIds.add(id);
				else if ("Senses".equals(parentXmlElement))
					((ReversalNode)mCurrent).mSenseIds.add(id);
			}

			mElements.add(qName);
			// Pushed even when null, so both stacks keep the same depth while endElement pops them
			// together.
			mWritingSystems.add(attributes.getValue("ws"));
		}

		@Override
		public void characters(char[] chars, int start, int length)
		{
			if (mText != null)
				mText.append(chars, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			if (mText != null && qName.equals(mTextElement))
			{
				if (mCurrent instanceof ReversalIndex)
					((ReversalIndex)mCurrent).mWritingSystem = mText.toString().trim();
				else if (mCurrent instanceof ReversalNode && mTextWritingSystem != null)
					((ReversalNode)mCurrent).mForms.put(mTextWritingSystem,
						mText.toString().trim());
				mText = null;
				mTextElement = null;
				mTextWritingSystem = null;
			}
			// Objects are registered only when their rt closes, after all of their fields have
			// been read.
			if ("rt".equals(qName) && mCurrent != null)
			{
				if (mCurrent instanceof ReversalIndex)
					mIndexes.add((ReversalIndex)mCurrent);
				else if (mCurrent instanceof ReversalNode)
				{
					ReversalNode node = (ReversalNode)mCurrent;
					if (node.mId != null)
						mNodes.put(node.mId, node);
				}
				mCurrent = null;
			}
			if (!mElements.isEmpty())
			{
				mElements.remove(mElements.size() - 1);
				mWritingSystems.remove(mWritingSystems.size() - 1);
			}
		}

		private void beginText(String writingSystem, String element)
		{
			mTextElement = element;
			mTextWritingSystem = writingSystem;
			mText = new StringBuilder();
		}
	}
}
