/*
 * Rewrites the SemanticDomains field of chosen LexSense objects while the XML passes through the
 * FlexEditFilter. create resolves each update's domain value to an id and groups the adds and
 * removes by sense. As the stream passes, references in the field are collected and removed ones
 * are skipped. At the field's end the missing additions are written, and a changed sense without
 * the field gets one written when it ends. checkComplete afterwards throws if any planned sense
 * was never seen.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Filter that makes the requested set of semantic-domain assignment changes
 * for each LexSense. The changes are verified against the current IDs
 * observed in the source file.
 */
final class FlexSemanticDomainFilter extends FlexEditFilter
{
	/**
	 * Planned adds and removes by sense id.
	 */
	private final Map<String, Changes> mChanges;
	/**
	 * Senses whose domain list has already been written, so the end of the sense object does not
	 * write a second one.
	 */
	private final Set<String> mFoundSenses = new HashSet<String>();
	/**
	 * Non-null only while inside a changed sense's SemanticDomains field; holds every domain id
	 * seen there, removed ones included.
	 */
	private Set<String> mCurrentDomainIds;

	static FlexSemanticDomainFilter create(XMLReader parent,
		FlexProjectIndex index, List<FlexSemanticDomainUpdate> updates)
		throws FlexEditException
	{
		Map<String, Changes> changes = new LinkedHashMap<String, Changes>();
		for (FlexSemanticDomainUpdate update : updates)
		{
			String id = index.getSemanticDomainIndex().getDomainId(
				update.getDomainValue());
			if (id == null)
				throw new FlexEditException(FlexEditException.Reason.AMBIGUOUS_CHOICE, update.getDomainValue(), "The FieldWorks project has no unambiguous semantic domain for " + update.getDomainValue());
			// Asking to add and remove the same domain for one sense is rejected, while a repeated
			// identical request is absorbed by the set.
			Changes sense = changes.computeIfAbsent(update.getSenseId(), k -> new Changes());
			Set<String> target = update.isAssigned() ? sense.mAdd : sense.mRemove;
			Set<String> conflict = update.isAssigned() ? sense.mRemove : sense.mAdd;
			if (conflict.contains(id))
			{
				throw new FlexEditException(FlexEditException.Reason.UNSUPPORTED_EDIT, "Conflicting edits target the same FieldWorks semantic domain: " + id);
			}
			target.add(id);
		}
		return new FlexSemanticDomainFilter(parent, changes);
	}

	private FlexSemanticDomainFilter(XMLReader parent, Map<String, Changes> changes)
	{
		super(parent);
		mChanges = changes;
	}

	@Override
	protected Start onStartElement(String localName, Attributes attrs)
		throws SAXException
	{
		Start start = Start.PASS;
		if (isStartingObjectField() && "SemanticDomains".equals(localName) &&
			isChangedSense())
		{
			mCurrentDomainIds = new LinkedHashSet<String>();
		}
		else if (mCurrentDomainIds != null && "objsur".equals(localName) &&
			getPath().isObjectField(0))
		{
			String id = attrs.getValue("guid");
			mCurrentDomainIds.add(id);
			// Removed references are skipped rather than copied, yet stay in mCurrentDomainIds so
			// writeAddedDomains can check they were present.
			if (mChanges.get(getPath().getObjectId()).mRemove.contains(id))
				start = Start.SKIP;
		}
		return start;
	}

	@Override
	protected boolean onEndElement(String localName) throws SAXException
	{
		if (mCurrentDomainIds != null && isEndingObjectField() &&
			"SemanticDomains".equals(localName))
		{
			writeAddedDomains(mCurrentDomainIds);
			mCurrentDomainIds = null;
		}
		else if (isEndingObject() && isChangedSense() &&
			!mFoundSenses.contains(getPath().getObjectId()))
		{
			writeStart("SemanticDomains");
			writeAddedDomains(new HashSet<String>());
			writeEnd("SemanticDomains");
		}
		return true;
	}

	private boolean isChangedSense()
	{
		return "LexSense".equals(getPath().getObjectClass()) &&
			mChanges.containsKey(getPath().getObjectId());
	}

	private void writeAddedDomains(Set<String> current) throws SAXException
	{
		Changes changes = mChanges.get(getPath().getObjectId());
		// Every removal must name a reference actually present. Removing B from a sense that lists
		// only C is out of date, while removing B from [B, C] and adding A leaves C followed by A.
		if (!current.containsAll(changes.mRemove))
		{
			throw fail(FlexEditException.Reason.OUT_OF_DATE, "A FieldWorks semantic-domain reference no longer matches the source.");
		}
		for (String id : changes.mAdd)
		{
			// Domains that are already listed are not written twice.
			if (!current.contains(id))
				writeReference(id, "r");
		}
		mFoundSenses.add(getPath().getObjectId());
	}

	@Override
	void checkComplete() throws IOException
	{
		// A planned sense id that never occurred in the stream means the edits do not match this
		// source; the message lists the missing ids.
		if (!mFoundSenses.containsAll(mChanges.keySet()))
		{
			Set<String> missing = new HashSet<String>(mChanges.keySet());
			missing.removeAll(mFoundSenses);
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE, "Some semantic-domain edits no longer match the FieldWorks source: " + missing);
		}
	}

	private static final class Changes
	{
		private final Set<String> mAdd = new LinkedHashSet<String>();
		private final Set<String> mRemove = new LinkedHashSet<String>();
	}
}
