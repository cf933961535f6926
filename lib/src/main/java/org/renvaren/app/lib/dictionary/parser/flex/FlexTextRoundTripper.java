package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
		writeCopy(FlexProjectIndex.read(input), output, batch);
	}

	/** Writes the edited copy of the project the index was read from. */
	public static void writeCopy(FlexProjectIndex index, File output, FlexEditBatch batch) throws IOException
	{
		checkSupported(batch);
		List<FlexEditFilter> filters = new ArrayList<>();
		try {
			XMLReader parent = createXmlReader();
			Set<String> edited = getEditedEntries(index, batch);

			Map<FlexTextAddress, String> texts = new LinkedHashMap<>();
			for (FlexTextUpdate update : batch.getTextUpdates()) {
				texts.put(new FlexTextAddress(update.getObjectId(), update.getFieldName(),
					update.getWritingSystem()), update.getText());
			}
			Set<String> newObjectIds = new LinkedHashSet<>();
			for (FlexSenseCreation creation : batch.getSenseCreations())
				newObjectIds.add(creation.getSenseId());

			parent = add(filters, new FlexSenseCreationFilter(parent, batch.getSenseCreations(),
				batch.getSenseListChanges()));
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
			if (!batch.getPartOfSpeechUpdates().isEmpty() || !batch.getSenseCreations().isEmpty())
				parent = add(filters, new FlexPartOfSpeechFilter(parent, FlexPartOfSpeechPlan.create(index,
					batch.getPartOfSpeechUpdates(), batch.getSenseCreations(), Collections.emptySet())));
			if (!batch.getMorphTypeUpdates().isEmpty())
				parent = add(filters, FlexMorphTypeUpdateFilter.create(parent, index,
					batch.getMorphTypeUpdates()));
			parent = add(filters, new FlexEntryValueFilter(parent, FlexEntryValueFilter.getValues(edited,
				batch.getTimestamp(), new HashMap<>())));

			try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))) {
				TransformerHandler serializer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
					.newTransformerHandler();
				serializer.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				serializer.setResult(new StreamResult(stream));
				parent.setContentHandler(serializer);
				parent.parse(new InputSource(index.getSourceFile().toURI().toString()));
			}
		} catch (SAXException e) {
			if (e.getException() instanceof FlexEditException)
				throw (FlexEditException) e.getException();
			throw new FlexEditException(FlexEditException.Reason.READ_ERROR, e.getMessage(),
				"Could not write the FieldWorks project: " + e.getMessage(), e);
		} catch (ParserConfigurationException | TransformerConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		for (FlexEditFilter filter : filters)
			filter.checkComplete();
	}

	private static XMLReader add(List<FlexEditFilter> filters, FlexEditFilter filter)
	{
		filters.add(filter);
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
			String entryId = "LexEntry".equals(index.getObjectIndex().getObjectClass(objectId)) ? objectId
				: index.getOwningEntry(objectId);
			if (entryId != null)
				result.add(entryId);
		}
		batch.getMorphTypeUpdates().forEach(u -> result.add(u.getEntryId()));
		batch.getSenseCreations().forEach(c -> result.add(c.getEntryId()));
		return result;
	}

	/**
	 * Edits that create or remove whole objects (entries, reversal entries, links) need new
	 * objects written into the project, which this copy does not do: they are refused before
	 * anything is written.
	 */
	private static void checkSupported(FlexEditBatch batch) throws FlexEditException
	{
		if (!batch.getEntryCreations().isEmpty() || !batch.getEntryDeletions().isEmpty()
			|| !batch.getReversalChanges().isEmpty() || !batch.getCrossReferenceChanges().isEmpty()
			|| !batch.getEntryLinkChanges().isEmpty())
		{
			throw new FlexEditException(FlexEditException.Reason.UNSUPPORTED_EDIT,
				"Adding or removing FieldWorks entries, reversals or links is not supported.");
		}
	}
}
