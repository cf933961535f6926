/*
 * Writes generated DateModified and HomographNumber values into LexEntry objects as a FieldWorks
 * export streams past. getValues builds the per-entry maps. onStartElement rewrites the val
 * attribute of a matching field the first time that field appears in an object. onEndElement
 * appends every field still unwritten just before that object's rt closes, and a shared set of
 * object-and-field keys keeps each field to one write per object.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Adds scalar entry-field updates to a FieldWorks root object.
 *
 * <p>It replaces existing generated values and writes generated scalar fields which were not
 * present.</p>
 */
final class FlexEntryValueFilter extends FlexEditFilter {
	static final String DATE_MODIFIED = "DateModified";
	static final String HOMOGRAPH_NUMBER = "HomographNumber";
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
		.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
	/**
	 * Keyed by entry GUID, then by field name to val text.
	 */
	private final Map<String, Map<String, String>> mValues;
	private final Set<String> mWrittenFields = new HashSet<>();

	FlexEntryValueFilter(XMLReader parent, Map<String, Map<String, String>> values) {
		super(parent);
		mValues = values;
	}

	/**
	 * Build generated scalar fields for edited entries.
	 */
	static Map<String, Map<String, String>> getValues(Set<String> entryIds, Instant dateModified,
		Map<String, Integer> homographNumbers) {
		Map<String, Map<String, String>> values = new LinkedHashMap<>();
		for (String entryId : entryIds) {
			// Every edited entry gets DateModified. Entries only in homographNumbers get just a
			// HomographNumber, and entries in both maps get both.
			values.computeIfAbsent(entryId, id -> new HashMap<>()).put(DATE_MODIFIED,
				formatDate(dateModified));
		}
		for (Map.Entry<String, Integer> homograph : homographNumbers.entrySet()) {
			values.computeIfAbsent(homograph.getKey(), id -> new HashMap<>())
				.put(HOMOGRAPH_NUMBER, Integer.toString(homograph.getValue()));
		}
		return values;
	}

	static String formatDate(Instant dateModified) {
		return DATE_FORMAT.format(dateModified);
	}

	@Override
	protected Start onStartElement(String qName, Attributes attrs) throws SAXException {
		Start result = Start.PASS;
		Map<String, String> fields = getEntryValues();
		if (isStartingObjectField() && fields != null && fields.containsKey(qName)
			&& mWrittenFields.add(getPath().getObjectId() + "\u001F" + qName)) {
			AttributesImpl fieldAttrs = new AttributesImpl(attrs);
			int value = fieldAttrs.getIndex("val");
			if (value >= 0) {
				fieldAttrs.setValue(value, fields.get(qName));
			} else {
				fieldAttrs.addAttribute("", "val", "val", "CDATA", fields.get(qName));
			}
			writeStart(qName, fieldAttrs);
			// HANDLED lets the field's children and end tag flow on, so the default onEndElement
			// closes the rewritten start tag.
			result = Start.HANDLED;
		}
		return result;
	}

	@Override
	protected boolean onEndElement(String qName) throws SAXException {
		Map<String, String> fields = getEntryValues();
		if (isEndingObject() && fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				// Missing fields are added as empty elements carrying only val, in the HashMap's
				// unspecified order. Returning true then lets the rt end tag through after them.
				if (mWrittenFields.add(getPath().getObjectId() + "\u001F" + field.getKey())) {
					AttributesImpl attrs = new AttributesImpl();
					attrs.addAttribute("", "val", "val", "CDATA", field.getValue());
					writeStart(field.getKey(), attrs);
					writeEnd(field.getKey());
				}
			}
		}
		return true;
	}

	private Map<String, String> getEntryValues() {
		return "LexEntry".equals(getPath().getObjectClass()) ? mValues.get(getPath().getObjectId())
			: null;
	}

	@Override
	void checkComplete() {
	}
}
