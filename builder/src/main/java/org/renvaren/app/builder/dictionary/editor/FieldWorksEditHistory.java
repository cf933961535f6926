/*
 * Turns a list of edit batches into flat rows for a history table, newest batch first. describe
 * walks the batches from the end of the list and builds each batch's rows in a fixed category
 * order: entry creations, deletions, text updates, sense creations, sense list changes, part of
 * speech, morph type, semantic domains, examples, note removals, reversals, cross-references, and
 * entry links. Each row's entry column is a headword produced by the caller's id-resolving
 * function. Message text comes from localized patterns through getString and getStringFormat. The
 * sent and exported times are looked up by the batch's list index and copied onto every row of
 * that batch.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.dictionary.parser.flex.FlexCrossReferenceChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditBatch;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEntryCreation;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEntryLinkChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexMorphTypeUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexNoteRemoval;
import org.renvaren.app.lib.dictionary.parser.flex.FlexPartOfSpeechUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexReversalChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSemanticDomainUpdate;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSenseCreation;
import org.renvaren.app.lib.dictionary.parser.flex.FlexSenseListChange;
import org.renvaren.app.lib.dictionary.parser.flex.FlexTextUpdate;
import org.renvaren.app.lib.dictionary.parser.lift.LiftExampleChange;

/**
 * Describes a stack of {@link FlexEditBatch}es as display rows. Object ids, including
 * cross-reference and link target ids, are resolved to headwords through an
 * {@code id -> headword} {@link Function} supplied by the caller.
 */
public final class FieldWorksEditHistory
{
	/**
	 * Private so the class is used only through its static describe method.
	 */
	private FieldWorksEditHistory()
	{
	}

	/** One row of the history table: time, entry, readable change, and sent/exported times. */
	public static final class Row
	{
		private final Instant mTime;
		private final String mEntry;
		private final String mChange;
		/**
		 * Not final: describe fills this and mExported after the rows are created, once the
		 * batch's times are known.
		 */
		private Instant mSent;
		private Instant mExported;

		Row(Instant time, String entry, String change)
		{
			mTime = time;
			mEntry = entry;
			mChange = change;
		}

		public Instant getTime() { return mTime; }
		public Instant getSent() { return mSent; }
		public Instant getExported() { return mExported; }
		public String getEntry() { return mEntry; }
		public String getChange() { return mChange; }
	}

	/**
	 * Describe the stack, newest first. {@code batches} is oldest-first;
	 * {@code sent} / {@code exported} parallel {@code batches} oldest-first (a missing
	 * entry gives a null time). {@code headword} resolves an object id to its headword.
	 */
	public static List<Row> describe(List<FlexEditBatch> batches, List<Instant> sent,
		List<Instant> exported, Function<String, String> headword)
	{
		List<Row> result = new ArrayList<>();
		// Counting down reverses batch order only; rows inside one batch keep the category order
		// below.
		for (int i = batches.size() - 1; i >= 0; i--)
		{
			FlexEditBatch batch = batches.get(i);
			List<Row> rows = new ArrayList<>();
			Instant time = batch.getTimestamp();
			for (FlexEntryCreation ec : batch.getEntryCreations())
			{
				// A new entry has no id-based headword to look up, so its lexeme forms are joined
				// instead, for example two forms "kato" and "catto" give "kato, catto".
				rows.add(new Row(time, String.join(", ", ec.getLexemeForms().values()),
					getString("FieldWorks_Edit_Entry_Added")));
			}
			for (String guid : batch.getEntryDeletions())
			{
				rows.add(new Row(time, headword.apply(guid), getString("FieldWorks_Edit_Entry_Deleted")));
			}
			for (FlexTextUpdate u : batch.getTextUpdates())
			{
				// The field label pairs the field name with its writing system, such as "Gloss
				// (en)", so the same field in two languages stays distinguishable.
				String field = u.getFieldName() + " (" + u.getWritingSystem() + ")";
				// An empty new text is shown as the field being cleared rather than as a change to
				// an empty value.
				String detail = u.getText().isEmpty() ? getStringFormat("FieldWorks_Edit_Text_Cleared", field)
					: getStringFormat("FieldWorks_Edit_Text", field, u.getText());
				rows.add(new Row(time, headword.apply(u.getObjectId()), detail));
			}
			for (FlexSenseCreation sc : batch.getSenseCreations())
			{
				rows.add(new Row(time, headword.apply(sc.getEntryId()),
					getString("FieldWorks_Edit_Sense_Added")));
			}
			for (FlexSenseListChange sl : batch.getSenseListChanges())
			{
				rows.add(new Row(time, headword.apply(sl.getEntryId()),
					getString("FieldWorks_Edit_Senses_Changed")));
			}
			for (FlexPartOfSpeechUpdate p : batch.getPartOfSpeechUpdates())
			{
				rows.add(new Row(time, headword.apply(p.getSenseId()),
					getStringFormat("FieldWorks_Edit_Part_Of_Speech", p.getPartOfSpeech())));
			}
			for (FlexMorphTypeUpdate m : batch.getMorphTypeUpdates())
			{
				rows.add(new Row(time, headword.apply(m.getEntryId()),
					getStringFormat("FieldWorks_Edit_Morph_Type", m.getMorphType())));
			}
			for (FlexSemanticDomainUpdate s : batch.getSemanticDomainUpdates())
			{
				String key = s.isAssigned() ? "FieldWorks_Edit_Semantic_Domain_Added"
					: "FieldWorks_Edit_Semantic_Domain_Removed";
				rows.add(new Row(time, headword.apply(s.getSenseId()),
					getStringFormat(key, s.getDomainValue())));
			}
			for (LiftExampleChange ex : batch.getExampleChanges())
			{
				rows.add(new Row(time, headword.apply(ex.getSenseId()),
					getStringFormat("FieldWorks_Edit_Examples",
						LexiconEditManager.formatCount(ex.getExamples().size()))));
			}
			for (FlexNoteRemoval n : batch.getNoteRemovals())
			{
				rows.add(new Row(time, headword.apply(n.getObjectId()),
					getStringFormat("FieldWorks_Edit_Note_Removed", n.getFieldName())));
			}
			for (FlexReversalChange r : batch.getReversalChanges())
			{
				rows.add(new Row(time, headword.apply(r.getSenseId()),
					getStringFormat("FieldWorks_Edit_Reversal", r.getWritingSystem(), r.getValue())));
			}
			for (FlexCrossReferenceChange cr : batch.getCrossReferenceChanges())
			{
				String key = cr.isAdded() ? "FieldWorks_Edit_Relation_Added"
					: "FieldWorks_Edit_Relation_Removed";
				rows.add(new Row(time, headword.apply(cr.getSourceId()),
					getStringFormat(key, cr.getType(), headword.apply(cr.getTargetId()))));
			}
			for (FlexEntryLinkChange el : batch.getEntryLinkChanges())
			{
				List<String> parts = new ArrayList<>();
				for (FlexEntryLinkChange.Component c : el.getComponents())
				{
					// Types are added in parentheses only when present, for example a target
					// "wing" with types "part" and "whole" gives "wing (part, whole)" and one with
					// no types gives "wing".
					String types = c.getTypes().isEmpty() ? ""
						: " (" + String.join(", ", c.getTypes()) + ")";
					parts.add(headword.apply(c.getTargetId()) + types);
				}
				// A link change with no components is shown with its own message rather than an
				// empty list.
				String detail = parts.isEmpty() ? getString("FieldWorks_Edit_Links_None")
					: getStringFormat("FieldWorks_Edit_Links", String.join("; ", parts));
				rows.add(new Row(time, headword.apply(el.getEntryId()), detail));
			}
			// Index i matches the batch's position in the oldest-first list, and a shorter list
			// gives null; with three batches and two sent times, the newest batch (i = 2) gets a
			// null sent time.
			Instant sentAt = (i < sent.size()) ? sent.get(i) : null;
			Instant exportedAt = (i < exported.size()) ? exported.get(i) : null;
			for (Row row : rows)
			{
				row.mSent = sentAt;
				row.mExported = exportedAt;
			}
			result.addAll(rows);
		}
		return result;
	}

	private static String getString(String key)
	{
		return StringManager.INSTANCE.getString(key);
	}

	private static String getStringFormat(String key, Object... args)
	{
		// Fills the localized pattern with String.format, so the arguments must match the
		// pattern's placeholders.
		return String.format(getString(key), args);
	}
}
