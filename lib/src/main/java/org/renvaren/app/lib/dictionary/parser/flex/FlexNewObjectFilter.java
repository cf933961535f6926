package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes newly generated objects at the end of the project and adds references to the fields of
 * the objects that own or point to them. Rows are [owner, field, target, r|o].
 */
final class FlexNewObjectFilter extends FlexEditFilter {
	/**
	 * Keyed by guid in input order; new objects are written in that order.
	 */
	private final Map<String, FlexNewObject> mObjects = new LinkedHashMap<>();
	/** Added references of existing objects: owner, then field, then the rows in order. */
	private final Map<String, Map<String, List<String[]>>> mReferences = new LinkedHashMap<>();
	private final Set<String> mWrittenFields = new HashSet<>();
	private final Set<String> mFoundOwners = new HashSet<>();
	private boolean mObjectsWritten;

	FlexNewObjectFilter(XMLReader parent, List<FlexNewObject> objects, List<String[]> references) {
		super(parent);
		for (FlexNewObject object : objects)
			mObjects.put(object.mGuid, object);
		// Rows owned by a new object go onto that object. The others wait for their owner's
		// element in the source.
		for (String[] row : references) {
			FlexNewObject owner = mObjects.get(row[0]);
			if (owner != null)
				owner.addReference(row[1], row[3], row[2]);
			else
				mReferences.computeIfAbsent(row[0], key -> new LinkedHashMap<>())
					.computeIfAbsent(row[1], key -> new ArrayList<>()).add(row);
		}
	}

	@Override
	protected Start onStartElement(String qName, Attributes attrs) throws SAXException {
		// A source object with a new guid would leave two objects with the same id.
		if ("rt".equals(qName) && mObjects.containsKey(attrs.getValue("guid"))) {
			throw fail(FlexEditException.Reason.DUPLICATE_ID,
				"A new FieldWorks object ID is already used in the project: " + attrs.getValue("guid"));
		}
		return Start.PASS;
	}

	@Override
	protected boolean onEndElement(String qName) throws SAXException {
		String objectId = getPath().getObjectId();
		Map<String, List<String[]>> fields = (objectId != null) ? mReferences.get(objectId) : null;
		if (isEndingObjectField() && fields != null && fields.containsKey(qName)) {
			// The added references go after the ones the field already holds.
			writeReferences(fields.get(qName));
			// Records the owner and field so that the object's end does not write the field again.
			mWrittenFields.add(objectId + '\u001f' + qName);
		} else if (isEndingObject() && fields != null) {
			// Fields the object did not have yet are added at its end.
			for (Map.Entry<String, List<String[]>> field : fields.entrySet()) {
				if (!mWrittenFields.contains(objectId + '\u001f' + field.getKey())) {
					writeStart(field.getKey());
					writeReferences(field.getValue());
					writeEnd(field.getKey());
				}
			}
			// Owners reached in the source; checkComplete compares them with the owners of the
			// pending references.
			mFoundOwners.add(objectId);
		} else if (isRootEnd()) {
			// New objects go before the root end tag, after all existing objects.
			for (FlexNewObject object : mObjects.values())
				writeObject(object);
			mObjectsWritten = true;
		}
		return true;
	}

	private void writeReferences(List<String[]> rows) throws SAXException {
		for (String[] row : rows)
			writeReference(row[2], row[3]);
	}

	private void writeObject(FlexNewObject object) throws SAXException {
		if (object.mOwnerGuid == null || object.mOwnerGuid.isEmpty()) {
			// Unowned objects, such as entries, have no ownerguid attribute.
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "class", "class", "CDATA", object.mClassName);
			attrs.addAttribute("", "guid", "guid", "CDATA", object.mGuid);
			writeStart("rt", attrs);
		} else {
			writeObjectStart(object.mClassName, object.mGuid, object.mOwnerGuid);
		}
		for (FlexNewObject.Field field : object.mFields) {
			if (field.mKind == FlexNewObject.Kind.VALUE) {
				AttributesImpl attrs = new AttributesImpl();
				attrs.addAttribute("", "val", "val", "CDATA", field.mValue);
				writeStart(field.mName, attrs);
				writeEnd(field.mName);
			} else {
				writeStart(field.mName);
				if (field.mKind == FlexNewObject.Kind.REFERENCES) {
					for (String guid : field.mReferences)
						writeReference(guid, field.mType);
				} else {
					for (Map.Entry<String, String> text : field.mTexts.entrySet())
						writeUnicodeAlternative(text.getKey(), text.getValue());
				}
				writeEnd(field.mName);
			}
		}
		writeEnd("rt");
	}

	@Override
	void checkComplete() throws IOException {
		// Fails when an owner of added references never appeared, or when new objects exist but
		// the root end was never reached.
		if (!mFoundOwners.containsAll(mReferences.keySet()) || (!mObjects.isEmpty() && !mObjectsWritten)) {
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
				"Some objects that new links attach to are missing from the FieldWorks source.");
		}
	}
}
