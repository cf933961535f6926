/*
 * Builds an edited copy of a FieldWorks XML project in one streaming pass. writeCopy first turns
 * the batch into plans: completed sense lists, removed objects, new objects and their classes,
 * reversal, link and removal plans, text values by address, edited entries and homograph numbers.
 * It then stacks SAX filters, each wrapping the reader before it, so events run from the base
 * parser through every filter in the order they were added and into a serializer that writes UTF-8
 * to the output file. After a parse that returns normally, checkComplete is called on each added
 * filter in that same order.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Writes a copy of a FieldWorks XML project with the edits of a batch applied, passing the
 * project through a chain of edit filters in one SAX pass. Everything the batch does not touch is
 * copied as read.
 */
public final class FlexTextRoundTripper
{
	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private FlexTextRoundTripper()
	{
	}

	/** A SAX reader for FieldWorks XML: not namespace aware, so names match as written. */
	public static XMLReader createXmlReader() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		return factory.newSAXParser().getXMLReader();
	}

	/** Reads the input project and writes the edited copy to output. */
	public static void writeCopy(File input, File output, FlexEditBatch batch) throws IOException
	{
		// The index built here also carries the source file that is parsed again when the copy is
		// written.
		writeCopy(FlexProjectIndex.read(input), output, batch);
	}

	/** Writes the edited copy of the project the index was read from. */
	public static void writeCopy(FlexProjectIndex index, File output, FlexEditBatch batch) throws IOException
	{
		// Declared outside the try so that the filters can still be reached for checkComplete
		// after the parse.
		List<FlexEditFilter> filters = new ArrayList<>();
		try {
			// The parent starts as the raw parser. Each filter added wraps the current parent and
			// then becomes the new parent, so the last one added is the outermost reader whose
			// parse drives the whole chain.
			XMLReader parent = createXmlReader();

			// New and removed objects are planned first, so the link plans know about them.
			List<FlexSenseListChange> senseLists = FlexSenseCreationFilter.completeListChanges(index,
				batch.getSenseListChanges(), batch.getSenseCreations());
			// The linked set keeps the batch's order and drops duplicates when sense removals
			// overlap entry deletions.
			Set<String> removedObjects = new LinkedHashSet<>(batch.getEntryDeletions());
			removedObjects.addAll(FlexSenseCreationFilter.getRemovedSenses(index, senseLists,
				batch.getSenseCreations()));
			Map<String, String> newObjectClasses = new LinkedHashMap<>();
			List<FlexNewObject> newObjects = new ArrayList<>();
			// Each created entry registers two ids, the entry and its lexeme-form allomorph, so
			// that the link plan can target objects that do not yet exist in the file.
			for (FlexEntryCreation creation : batch.getEntryCreations()) {
				newObjectClasses.put(creation.getEntryId(), "LexEntry");
				newObjectClasses.put(creation.getLexemeFormId(), "MoStemAllomorph");
				newObjects.addAll(createEntryObjects(creation));
			}
			for (FlexSenseCreation creation : batch.getSenseCreations())
				newObjectClasses.put(creation.getSenseId(), "LexSense");
			FlexReversalPlan reversals = FlexReversalPlan.create(index.getReversalIndex(),
				batch.getReversalChanges());
			FlexLinkPlan links = FlexLinkPlan.create(index, batch.getCrossReferenceChanges(),
				batch.getEntryLinkChanges(), newObjectClasses, removedObjects);
			newObjects.addAll(reversals.getNewObjects());
			newObjects.addAll(links.getNewObjects());
			List<String[]> references = new ArrayList<>(reversals.getReferences());
			references.addAll(links.getReferences());
			// Link and reversal results are merged so that one removal plan handles every
			// detachment, kept id and removal together.
			List<FlexObjectIndex.Link> detachments = new ArrayList<>(links.getDetachments());
			detachments.addAll(reversals.getDetachments());
			Set<String> kept = new HashSet<>(links.getKeptLinks());
			kept.addAll(reversals.getKeptNodes());
			Set<String> removals = new LinkedHashSet<>(removedObjects);
			removals.addAll(links.getRemovedLinks());
			FlexRemovalPlan removal = FlexRemovalPlan.create(index, removals, detachments, kept);

			// Reversal renames are added after the batch's own text updates. If two updates have
			// equal addresses, the later put replaces the earlier one, so the rename takes effect.
			Map<FlexTextAddress, String> texts = new LinkedHashMap<>();
			List<FlexTextUpdate> textUpdates = new ArrayList<>(batch.getTextUpdates());
			textUpdates.addAll(reversals.getRenames());
			for (FlexTextUpdate update : textUpdates) {
				texts.put(new FlexTextAddress(update.getObjectId(), update.getFieldName(),
					update.getWritingSystem()), update.getText());
			}
			// These ids come from the registered classes and from the created objects, including
			// those from the reversal and link plans.
			Set<String> newObjectIds = new LinkedHashSet<>(newObjectClasses.keySet());
			newObjects.forEach(object -> newObjectIds.add(object.mGuid));

			Set<String> edited = getEditedEntries(index, batch);
			edited.addAll(links.getEditedEntries());
			// Removed entries are dropped so that no entry values are written for objects that are
			// being deleted.
			edited.removeAll(removedObjects);

			// The new-object and sense-creation filters are always added, even for an empty batch.
			// The others are added only when their part of the batch has work.
			parent = add(filters, new FlexNewObjectFilter(parent, newObjects, references));
			parent = add(filters, new FlexSenseCreationFilter(parent, batch.getSenseCreations(), senseLists));
			if (!removal.isEmpty())
				parent = add(filters, new FlexRemovalFilter(parent, removal));
			if (!texts.isEmpty())
				parent = add(filters, new FlexTextFilter(parent, texts, newObjectIds));
			if (!batch.getSemanticDomainUpdates().isEmpty())
				parent = add(filters, FlexSemanticDomainFilter.create(parent, index,
					batch.getSemanticDomainUpdates()));
			if (!batch.getExampleChanges().isEmpty())
				parent = add(filters, new FlexExampleFilter(parent, batch.getExampleChanges(),
					index.getExampleIndex().getTranslationType()));
			if (!batch.getNoteRemovals().isEmpty())
				parent = add(filters, new FlexNoteRemovalFilter(parent, batch.getNoteRemovals()));
			// Sense creations also bring in this filter, even when the batch has no part-of-speech
			// updates.
			if (!batch.getPartOfSpeechUpdates().isEmpty() || !batch.getSenseCreations().isEmpty())
				parent = add(filters, new FlexPartOfSpeechFilter(parent, FlexPartOfSpeechPlan.create(index,
					batch.getPartOfSpeechUpdates(), batch.getSenseCreations(), removedObjects)));
			if (!batch.getMorphTypeUpdates().isEmpty())
				parent = add(filters, FlexMorphTypeUpdateFilter.create(parent, index,
					batch.getMorphTypeUpdates()));
			// This filter is always added last, so it is the outermost one. It receives the
			// timestamp for each edited entry and the renumbered homographs.
			parent = add(filters, new FlexEntryValueFilter(parent, FlexEntryValueFilter.getValues(edited,
				batch.getTimestamp(), getHomographNumbers(index, batch))));

			// Opening the stream creates or truncates the output before parsing starts. The
			// try-with-resources closes it whether the parse ends normally or throws.
			try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))) {
				TransformerHandler serializer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
					.newTransformerHandler();
				serializer.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				serializer.setResult(new StreamResult(stream));
				parent.setContentHandler(serializer);
				// The source is given as a URI string, and the parser opens and reads the file
				// itself.
				parent.parse(new InputSource(index.getSourceFile().toURI().toString()));
			}
		} catch (SAXException e) {
			// Filters report edit problems as a FlexEditException wrapped in a SAXException. It is
			// unwrapped and rethrown as it is, and any other SAX error becomes a READ_ERROR.
			if (e.getException() instanceof FlexEditException)
				throw (FlexEditException) e.getException();
			throw new FlexEditException(FlexEditException.Reason.READ_ERROR, e.getMessage(),
				"Could not write the FieldWorks project: " + e.getMessage(), e);
		} catch (ParserConfigurationException | TransformerConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		// This is reached only after a successful parse, and it runs in the order the filters were
		// added.
		for (FlexEditFilter filter : filters)
			filter.checkComplete();
	}

	/** A new entry and its lexeme form allomorph. */
	private static List<FlexNewObject> createEntryObjects(FlexEntryCreation creation)
	{
		// The entry refers to its allomorph through LexemeForm, and the allomorph is built with
		// the entry id as its third argument.
		FlexNewObject entry = new FlexNewObject("LexEntry", creation.getEntryId(), "")
			.addReferences("LexemeForm", "o", Collections.singletonList(creation.getLexemeFormId()));
		FlexNewObject allomorph = new FlexNewObject("MoStemAllomorph", creation.getLexemeFormId(),
			creation.getEntryId()).addUnicode("Form", creation.getLexemeForms());
		// An empty morph type leaves out the MorphType reference altogether.
		if (!creation.getMorphType().isEmpty())
			allomorph.addReferences("MorphType", "r", Collections.singletonList(creation.getMorphType()));
		return Arrays.asList(entry, allomorph);
	}

	/** New homograph numbers for the entries that are added or deleted, and those sharing their form. */
	private static Map<String, Integer> getHomographNumbers(FlexProjectIndex index, FlexEditBatch batch)
	{
		FlexHomographIndex homographs = index.getHomographIndex();
		Map<String, String> newForms = new LinkedHashMap<>();
		for (FlexEntryCreation creation : batch.getEntryCreations()) {
			// A creation with no form in the homograph writing system is numbered under the empty
			// form.
			String form = creation.getLexemeForms().getOrDefault(homographs.getHomographWritingSystem(), "");
			newForms.put(creation.getEntryId(), homographs.getNewEntryHomographForm("", form,
				creation.getMorphType()));
		}
		// Deleted entries are mapped to an empty form so that renumbering takes them out of their
		// old homograph group.
		for (String entryId : batch.getEntryDeletions())
			newForms.put(entryId, "");
		// Renumbering runs only when entries are added or deleted. Otherwise an empty mutable map
		// is returned.
		return newForms.isEmpty() ? new HashMap<>() : homographs.renumber(newForms);
	}

	private static XMLReader add(List<FlexEditFilter> filters, FlexEditFilter filter)
	{
		filters.add(filter);
		// Returning the filter lets the caller make it the next parent in one step.
		return filter;
	}

	/** The entries whose DateModified is updated: the owners of every edited object. */
	private static Set<String> getEditedEntries(FlexProjectIndex index, FlexEditBatch batch)
	{
		List<String> objects = new ArrayList<>();
		batch.getTextUpdates().forEach(u -> objects.add(u.getObjectId()));
		batch.getSemanticDomainUpdates().forEach(u -> objects.add(u.getSenseId()));
		batch.getExampleChanges().forEach(c -> objects.add(c.getSenseId()));
		batch.getNoteRemovals().forEach(r -> objects.add(r.getObjectId()));
		batch.getPartOfSpeechUpdates().forEach(u -> objects.add(u.getSenseId()));
		Set<String> result = new LinkedHashSet<>();
		for (String objectId : objects) {
			// An object that is itself a LexEntry counts as its own entry. Any other object is
			// mapped to its owning entry, and objects without one are skipped.
			String entryId = "LexEntry".equals(index.getObjectIndex().getObjectClass(objectId)) ? objectId
				: index.getOwningEntry(objectId);
			if (entryId != null)
				result.add(entryId);
		}
		// These changes already name their entry, so no owner lookup is needed.
		batch.getMorphTypeUpdates().forEach(u -> result.add(u.getEntryId()));
		batch.getSenseCreations().forEach(c -> result.add(c.getEntryId()));
		batch.getSenseListChanges().forEach(c -> result.add(c.getEntryId()));
		batch.getEntryCreations().forEach(c -> result.add(c.getEntryId()));
		return result;
	}

}
