package org.renvaren.app.lib.dictionary.parser.lift;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftFieldInfo.Languages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class holds the XML document for a .lift file.
 * It allows add/remove/query on entries, and also has some
 * general querying.
 */
public class LiftDocument {
	private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String LIFT_VERSION = "0.13";
	private static final int PRODUCER_SCAN_LENGTH = 4096;
	private static final Pattern DATE_DELETED_PATTERN = Pattern.compile("\\sdateDeleted\\s*=");
	private static final Pattern PRODUCER_PATTERN = Pattern.compile(
			"<lift\\b[^>]*?\\bproducer\\s*=\\s*\"([^\"]*)\"");

	private static final String ATTR_DATE_CREATED = "dateCreated";
	private static final String ATTR_DATE_DELETED = "dateDeleted";
	private static final String ATTR_DATE_MODIFIED = "dateModified";
	private static final String ATTR_GUID = "guid";
	private static final String ATTR_ID = "id";
	private static final String ATTR_REF = "ref";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_TAG = "tag";
	private static final String INDENT_AMOUNT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";
	private static final String TAG_HEADER = "header";
	private static final String TAG_FIELDS = "fields";
	private static final String LANG_FIELD_SPEC = "qaa-x-spec";
	private static final String SPEC_CLASS = "Class";
	private static final String SPEC_TYPE = "Type";
	private static final String SPEC_WS = "WsSelector";

	private static final int MOVE_ATTEMPTS = 5;
	private static final long MOVE_RETRY_DELAY_MS = 100;	

	private Document mDocument;
	// All (non-deleted) entry elements in the document, keyed by their
	// id (or guid) values, in document order.
	private final Map<String, Element> mEntries = new LinkedHashMap<String, Element>();
	// Maps sense ids to the ids (or guids) of the entries that contain them.
	// Built lazily when refs are looked up.
	private final Map<String, String> mSenseEntryIds = new HashMap<String, String>();
	// Elements of entries that have been put with a dateDeleted attribute,
	// keyed by their id.
	private final Map<String, Element> mDeletedEntries = new HashMap<String, Element>();
	// id of the entry following a removed entry (if any), keyed by
	// the id of the removed entry.
	private final Map<String, String> mRemovedEntryAnchors = new HashMap<String, String>();
	// Information on fields used in the file, by level. Built lazily.
	private Map<LiftTextKind, List<LiftFieldInfo>> mFieldDefinitions;
	// True if there are field definitions which haven't been saved to disk yet.
	// Set to true when a new field is added and set to false when changes are saved.
	private boolean mFieldDefinitionsChanged;
	// Note types found in the file. The boolean specifies whether it is sense
	// level information or entry level information.
	private Map<Boolean, Set<String>> mNoteTypes;
	// Trait names found in the file. The boolean specifies whether it is sense
	// level information or entry level information.
	private Map<Boolean, Set<String>> mTraitNames;
	// Trait values found in the file, keyed by trait name.
	private Map<String, Set<String>> mTraitValues;
	
	// The entry keys (ids or guids) in the order they appear: one per entry element, in
	// document order. A non-deleted entry has a key equal to one of its mEntries keys;
	// a deleted entry has a null key.
	private final List<String> mEntryKeys = new ArrayList<String>();
	// The keys from mEntryKeys, for fast lookup.
	private final Set<String> mEntryKeySet = new HashSet<String>();
	// The text of the file as last read or written.
	private String mText = "";
	// The [start, end) text positions of each entry's element within mText,
	// parallel to mEntryKeys. Null if the text positions could not be determined
	// from the document.
	private List<int[]> mEntryRanges;
	// Checksum (SHA-256) of the file contents as they were read from disk or last written.
	private String mChecksum = "";
	// Newline used inside the entry section, based on the text as originally
	// read from disk.
	private String mLineSeparator = "\n";
	// Whether the file began with a UTF-8 byte order mark.
	private boolean mHasBom;
	
	/**
	 * Returns the text of a new, empty LIFT document.
	 */
	public static String createEmptyLiftText(String producer) {
		// Only &, < and the double quote are escaped, because the value sits in a double-quoted
		// attribute. readProducer reverses these three in the opposite order, so "&amp;lt;" reads
		// back as "&lt;" and not "<".
		String escaped = StringUtils.nullToEmpty(producer)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace("\"", "&quot;");
		return XML_DECLARATION + "\n"
				+ "<lift producer=\"" + escaped + "\" version=\"" + LIFT_VERSION + "\">\n"
				+ "</lift>\n";
	}
	
	/**
	 * Returns the producer value from a LIFT file, whether or not it is
	 * parseable XML, or just an empty string if it can't be read.
	 * Only the beginning of the file is examined, where the root <lift>
	 * element is located.
	 */
	public static String readProducer(File file) {
		String producer = "";
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] bytes = new byte[PRODUCER_SCAN_LENGTH];
			// Only the first PRODUCER_SCAN_LENGTH bytes are read; a root tag past that point gives
			// an empty producer. A multi-byte character cut at the limit decodes as a replacement
			// character but does not stop the match.
			int len = in.readNBytes(bytes, 0, bytes.length);
			String text = new String(bytes, 0, len, StandardCharsets.UTF_8);
			Matcher matcher = PRODUCER_PATTERN.matcher(text);
			if (matcher.find()) {
				producer = matcher.group(1)
						.replace("&quot;", "\"")
						.replace("&lt;", "<")
						.replace("&amp;", "&");
			}
		} catch (IOException e) {
			// The producer won't be known.
			producer = "";
		}
		return producer;
	}
	
	/**
	 * Counts the non-deleted entries in a LIFT file, without parsing it.
	 * Determined by scanning for entries' attributes, rather than anything
	 * inside the entries. Returns -1 if the file can't be read or its
	 * structure isn't recognized.
	 */
	public static int countEntries(File file) {
		int count = -1;
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The BOM is skipped so that it is not decoded into the first character of the text,
			// which the locator scans.
			int offset = startsWithBom(bytes) ? UTF8_BOM.length : 0;
			String text = new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
			List<int[]> entryRanges = LiftEntryLocator.locateEntries(text);
			if (entryRanges != null) {
				count = 0;
				for (int[] range : entryRanges) {
					// Deleted entries are recognised only by a dateDeleted attribute on the
					// entry's start tag; a dateDeleted inside the entry body doesn't count.
					if (!isDeletedEntryText(text, range[0])) {
						count++;
					}
				}
			}
		} catch (IOException e) {
			count = -1;
		}
		return count;
	}
	
	/**
	 * Counts the non-deleted entries in a LIFT file which have any data in
	 * the specified language, without parsing the file. The language is
	 * matched against the lang attributes within the entry. Returns -1 if
	 * the file can't be read or its structure isn't recognized.
	 */
	public static int countEntriesWithLanguage(File file, String lang) {
		int count = -1;
		// The language is quoted literally and must match a whole attribute value in either quote
		// style; for example "en" matches lang="en" but not lang="en-GB".
		Pattern langPattern = Pattern.compile(
				"\\blang\\s*=\\s*([\"'])" + Pattern.quote(lang) + "\\1");
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			int offset = startsWithBom(bytes) ? UTF8_BOM.length : 0;
			String text = new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
			List<int[]> entryRanges = LiftEntryLocator.locateEntries(text);
			if (entryRanges != null) {
				count = 0;
				for (int[] range : entryRanges) {
					// Only the entry's own text is searched, so a lang attribute in the header or
					// in another entry is not counted.
					String entryText = text.substring(range[0], range[1]);
					if (!isDeletedEntryText(text, range[0])
							&& langPattern.matcher(entryText).find()) {
						count++;
					}
				}
			}
		} catch (IOException e) {
			count = -1;
		}
		return count;
	}
	
	/**
	 * Returns true if the entry whose element starts at the specified index
	 * in the text has a dateDeleted attribute on its element tag, meaning
	 * it is deleted. Finds the end of the entry's start tag, then looks
	 * for a dateDeleted attribute name in the attribute area of the tag.
	 */
	private static boolean isDeletedEntryText(String text, int entryStart) {
		// Quote state is tracked so that a '>' inside an attribute value does not end the tag
		// early. An unterminated tag scans to the end of the text.
		int tagEnd = entryStart;
		char quote = 0;
		while (tagEnd < text.length()) {
			char c = text.charAt(tagEnd);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				break;
			}
			tagEnd++;
		}
		// The pattern requires whitespace before the attribute name, so an attribute like
		// xdateDeleted doesn't match.
		return DATE_DELETED_PATTERN.matcher(text.substring(entryStart, tagEnd)).find();
	}
	
	/**
	 * Loads the contents of the specified file.
	 */
	public void load(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		boolean hasBom = startsWithBom(bytes);
		int offset = hasBom ? UTF8_BOM.length : 0;
		String text = new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
		Document document;
		try {
			DocumentBuilder builder = createDocumentBuilderFactory().newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Error parsing LIFT file: " + e.getMessage(), e);
		}
		mDocument = document;
		// The checksum is taken over the raw bytes, including any BOM, so that isChangedOnDisk
		// compares like with like.
		mChecksum = computeChecksum(bytes);
		mHasBom = hasBom;
		mText = text;
		// One CRLF anywhere makes CRLF the separator for all serialized text, so spliced entries
		// match the file's existing line endings.
		mLineSeparator = mText.contains("\r\n") ? "\r\n" : "\n";
		// Anchors refer to the previous document's entries and would place reinserted entries
		// wrongly in the new one.
		mRemovedEntryAnchors.clear();
		// The entries must be indexed before they are located, because locateEntries compares the
		// located count with the number of keys that indexEntries records.
		indexEntries();
		locateEntries();
		mFieldDefinitionsChanged = false;
		// The cached field definitions and notes are rebuilt from the new document the next time
		// they are asked for. Only mNoteTypes is cleared, since findNotesAndTraits rebuilds the
		// trait maps whenever it is null.
		mFieldDefinitions = null;
		mNoteTypes = null;
	}
	
	/**
	 * Saves the current document to the specified file. Where possible, only
	 * the specified entries are rewritten in the existing text; other entries
	 * keep their existing text, new entries are added, and removed entries
	 * are taken out. Otherwise the whole document is written.
	 */
	public void save(File file, Set<String> modifiedIds) throws IOException {
		List<String> writtenKeys = new ArrayList<String>();
		// Splicing needs entry positions that match the keys, and either at least one entry or a
		// root end tag to insert before. Added field definitions live in the header, which the
		// splice never rewrites, so they force a full rewrite.
		boolean canSplice = !mFieldDefinitionsChanged && mEntryRanges != null
				&& (!mEntryRanges.isEmpty() || getRootEndTagStart() >= 0);
		String text = canSplice ? buildTextWithModifiedEntries(modifiedIds, writtenKeys)
				: buildTextFromDocument();
		byte[] bytes = encode(text);
		Path target = file.toPath();
		Path dir = target.toAbsolutePath().getParent();
		// The temporary file is made in the target's directory so that the move onto the target
		// can be a rename within one file system.
		Path temp = Files.createTempFile(dir, file.getName(), ".tmp");
		boolean written = false;
		boolean replaced = false;
		try {
			Files.write(temp, bytes);
			written = true;
			replaceFile(temp, target);
			replaced = true;
		} catch (IOException e) {
			// The temp path is included only once the data has been written, since that file is
			// kept and holds the only copy of the saved text.
			String message = written ? e.getMessage() + " (" + temp.toAbsolutePath() + ")"
					: e.getMessage();
			throw new IOException(message, e);
		} finally {
			// A written but unreplaced temp file is kept, since it holds the saved data.
			if (replaced || !written) {
				Files.deleteIfExists(temp);
			}
		}
		// State is updated only after the file is in place; a failed save throws above and leaves
		// the previous text, checksum and keys as they were.
		mChecksum = computeChecksum(bytes);
		mText = text;
		// After a splice the keys come from the text as it was built; after a full rewrite they
		// are read back from the document order.
		if (canSplice) {
			setEntryKeys(writtenKeys);
		} else {
			reindexEntryKeys();
		}
		// The ranges are found again from the new text; if the count no longer matches the keys
		// they are dropped, and the next save rewrites the whole document.
		locateEntries();
		mFieldDefinitionsChanged = false;
	}
	
	/**
	 * Returns true if the specified file has changed on disk from the last time
	 * this document was loaded or saved.
	 */
	public boolean isChangedOnDisk(File file) throws IOException {
		boolean changed = true;
		// A missing file always counts as changed.
		if (file.exists()) {
			changed = !mChecksum.equals(computeChecksum(Files.readAllBytes(file.toPath())));
		}
		return changed;
	}
	
	/**
	 * Returns a list of all (non-deleted) entry ids in the document.
	 */
	public List<String> getEntryIds() {
		return new ArrayList<String>(mEntries.keySet());
	}
	
	/**
	 * Returns the number of (non-deleted) entries in the document.
	 */
	public int getEntryCount() {
		return mEntries.size();
	}
	
	/**
	 * Returns the entry specified, by id or guid, or null if there is no such
	 * entry in the document.
	 */
	public LiftEntry getEntry(String id) {
		Element element = mEntries.get(id);
		return element != null ? new LiftEntry(id, element) : null;
	}
	
	/**
	 * Returns the XML element of the entry specified, by id or guid, or null
	 * if there is no such entry in the document.
	 */
	Element getEntryElement(String id) {
		return mEntries.get(id);
	}

	/**
	 * Adds a new entry to the document and returns the entry id, which is
	 * the lexeme form (if any) followed by the new guid.
	 */
	String addNewEntry(String lang, String lexemeForm) {
		String guid = UUID.randomUUID().toString();
		String form = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(lexemeForm).trim());
		// Whitespace runs in the form become single underscores, so "big house" gives an id like
		// "big_house_" followed by the guid; the guid keeps the id unique even when forms repeat.
		String id = form.isEmpty() ? guid : form.replaceAll("\\s+", "_") + "_" + guid;
		String date = LiftEntry.getTimestamp();
		Element entry = mDocument.createElement(LiftTag.ENTRY.getTag());
		entry.setAttribute(ATTR_DATE_CREATED, date);
		entry.setAttribute(ATTR_DATE_MODIFIED, date);
		entry.setAttribute(ATTR_ID, id);
		entry.setAttribute(ATTR_GUID, guid);
		Element lexicalUnit = mDocument.createElement(LiftTag.LEXICAL_UNIT.getTag());
		entry.appendChild(lexicalUnit);
		if (!form.isEmpty()) {
			Element lexemeFormElement = mDocument.createElement(LiftTag.FORM.getTag());
			lexemeFormElement.setAttribute("lang", lang);
			Element text = mDocument.createElement(LiftTag.TEXT.getTag());
			text.appendChild(mDocument.createTextNode(form));
			lexemeFormElement.appendChild(text);
			lexicalUnit.appendChild(lexemeFormElement);
		}
		Element sense = mDocument.createElement(LiftTag.SENSE.getTag());
		// Every new entry starts with one sense, which has its own fresh guid as its id.
		sense.setAttribute(ATTR_ID, UUID.randomUUID().toString());
		entry.appendChild(sense);
		putEntryElement(id, entry);
		return id;
	}

	/**
	 * Gets an entry element, whether deleted or not.
	 */
	Element getEntryOrDeletedElement(String id) {
		// containsKey is used rather than a null check, because a live entry takes precedence over
		// a deleted one with the same key.
		return mEntries.containsKey(id) ? mEntries.get(id) : mDeletedEntries.get(id);
	}
	
	/**
	 * Gets an entry element converted to XML, as it would be written to the
	 * file, or null if there is no such entry.
	 */
	String getEntryXml(String id) throws IOException {
		String xml = null;
		Element entry = mEntries.get(id);
		if (entry != null) {
			xml = serializeNode(entry);
		}
		return xml;
	}
	
	/**
	 * Gets an entry element converted to XML, indented for display with all
	 * the elements on their own line. Should not be saved directly to disk,
	 * since whitespace is added to the XML elements.
	 */
	String getEntryXmlForDisplay(String id) throws IOException {
		String result = null;
		Element origEntry = mEntries.get(id);
		if (origEntry != null) {
			// The entry is cloned because whitespace is stripped for display, and that must not
			// change the stored document.
			Element entry = (Element)origEntry.cloneNode(true);
			removeLayoutWhitespace(entry);
			StringWriter writer = new StringWriter();
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(INDENT_AMOUNT_PROPERTY, "2");
				transformer.transform(new DOMSource(entry), new StreamResult(writer));
			} catch (TransformerException e) {
				throw new IOException("Error writing LIFT entry: " + e.getMessage(), e);
			}
			// Line endings are normalised to "\n" whatever the platform's transformer writes.
			result = unescapeSupplementaryCharacters(writer.toString().replace("\r\n", "\n")).trim();
		}
		return result;
	}
	
	/**
	 * Removes whitespace that only existed to format the element, within elements that
	 * have child elements.
	 */
	private static void removeLayoutWhitespace(Element element) {
		// Whitespace is only layout when it sits beside child elements; text in elements with no
		// child elements is content and is kept.
		boolean hasChildElements = !LiftEntry.getChildElements(element, null).isEmpty();
		Node child = element.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element) {
				removeLayoutWhitespace((Element)child);
			} else if (hasChildElements && child.getNodeType() == Node.TEXT_NODE
					&& child.getNodeValue().trim().isEmpty()) {
				element.removeChild(child);
			}
			child = next;
		}
	}

	/**
	 * Returns whether or not the entry id specified is in this LIFT file. Note that
	 * this is the parsed text of the file, and not the Document, so reflects the persisted
	 * state of the file.
	 */
	boolean isEntryInFile(String entryId) {
		return mEntryKeySet.contains(entryId);
	}

	/**
	 * Sets the entry element for the entry with the specified id (actually,
	 * id or guid). If the entry already exists, the existing element is replaced.
	 * Otherwise the element is added to the document. If the specified element
	 * is null, the entry with that id is removed, if it exists.
	 */
	void putEntryElement(String id, Element element) {
		Element oldElement = getEntryOrDeletedElement(id);
		if (element == null) {
			if (oldElement != null) {
				// The following entry is recorded first so a later put of the same id can put the
				// element back in its old place.
				mRemovedEntryAnchors.put(id, getFollowingEntryId(oldElement));
				removeWithIndent(oldElement);
			}
		} else if (oldElement != null) {
			// Replacing in place keeps the entry's position in the document, which the splice and
			// orderEntriesAsInDocument both rely on.
			oldElement.getParentNode().replaceChild(element, oldElement);
		} else {
			insertEntryElement(id, element);
		}
		// The id is removed from both maps before being added back, so an entry moves between live
		// and deleted when its dateDeleted attribute changes.
		mEntries.remove(id);
		mDeletedEntries.remove(id);
		if (element != null) {
			if (element.hasAttribute(ATTR_DATE_DELETED)) {
				mDeletedEntries.put(id, element);
			} else {
				mEntries.put(id, element);
			}
		}
		// mEntries is rebuilt to follow document order, so later splices and id lists see entries
		// in file order.
		orderEntriesAsInDocument();
	}
	
	/**
	 * Gets all the part of speech values set on entries in this document.
	 * This looks in lower level objects such as senses as well as top level
	 * entry elements. This method goes through all the entries, so it
	 * is better to store the return value than to make multiple calls.
	 */
	public List<String> getPartsOfSpeech() {
		Set<String> posValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Element entry : mEntries.values()) {
			NodeList gramInfos = entry.getElementsByTagName(LiftTag.GRAMMATICAL_INFO.getTag());
			for (int i = 0; i < gramInfos.getLength(); i++) {
				String pos = ((Element)gramInfos.item(i)).getAttribute(ATTR_VALUE);
				if (StringUtils.isNotBlank(pos)) {
					posValues.add(pos);
				}
			}
		}
		return new ArrayList<String>(posValues);
	}
	
	/**
	 * Gets all the relation type values set on entries in this document,
	 * except for the internal relations used to represent structures.
	 * This method goes through all the entries, so it is better to
	 * store the return value than to make multiple calls.
	 */
	public List<String> getRelationTypes() {
		Set<String> typeValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Element entry : mEntries.values()) {
			NodeList relations = entry.getElementsByTagName(LiftTag.RELATION.getTag());
			for (int i = 0; i < relations.getLength(); i++) {
				String type = ((Element)relations.item(i)).getAttribute(ATTR_TYPE);
				if (StringUtils.isNotBlank(type)
						&& !LiftEntry.isStructuralRelationType(type)) {
					typeValues.add(type);
				}
			}
		}
		return new ArrayList<String>(typeValues);
	}
	
	/**
	 * Finds the entry which contains the sense or entry with a given id.
	 */
	public String findEntryIdForRef(String refId) {
		String entryId = null;
		if (StringUtils.isNotBlank(refId)) {
			if (mEntries.containsKey(refId)) {
				entryId = refId;
			} else {
				entryId = mSenseEntryIds.get(refId);
				// The cached sense index may be stale after edits, so it is rebuilt when the hit
				// is missing or its entry no longer has that sense.
				if (entryId == null || !hasSense(entryId, refId)) {
					indexSenses();
					entryId = mSenseEntryIds.get(refId);
				}
			}
		}
		return entryId;
	}
	
	private boolean hasSense(String entryId, String senseId) {
		boolean hasSense = false;
		Element entry = mEntries.get(entryId);
		if (entry != null) {
			NodeList senses = entry.getElementsByTagName(LiftTag.SENSE.getTag());
			for (int i = 0; i < senses.getLength() && !hasSense; i++) {
				Element sense = (Element)senses.item(i);
				hasSense = senseId.equals(sense.getAttribute(ATTR_ID));
			}
		}
		return hasSense;
	}

	private void indexSenses() {
		mSenseEntryIds.clear();
		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			NodeList senseNodes = entry.getValue().getElementsByTagName(LiftTag.SENSE.getTag());
			for (int i = 0; i < senseNodes.getLength(); i++) {
				Element senseNode = (Element)senseNodes.item(i);
				// A sense id found in several entries maps to the last of them in document order.
				mSenseEntryIds.put(senseNode.getAttribute(ATTR_ID), entry.getKey());
			}
		}
	}

	public List<String> findEntriesLinkingTo(Set<String> refs, Set<String> ignoreEntryIds) {
		List<String> entriesLinking = new ArrayList<String>();
		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			if (!ignoreEntryIds.contains(entry.getKey())) {
				boolean isLinking = false;
				NodeList relations = entry.getValue().getElementsByTagName(LiftTag.RELATION.getTag());
				for (int i = 0; i < relations.getLength() && !isLinking; i++) {
					String relationRef = ((Element)relations.item(i)).getAttribute(ATTR_REF);
					isLinking = refs.contains(relationRef);
				}
				if (isLinking) {
					entriesLinking.add(entry.getKey());
				}
			}
		}
		return entriesLinking;
	}
	
	public List<LiftFieldInfo> getFieldDefinitions(LiftTextKind level) {
		if (mFieldDefinitions == null) {
			mFieldDefinitions = findFieldDefinitions();
		}
		List<LiftFieldInfo> fields = mFieldDefinitions.get(level);
		// A level with no fields gets a fresh empty list, never null.
		return fields != null ? fields : new ArrayList<LiftFieldInfo>();
	}
	
	/**
	 * Gets the note types used, at the entry or sense level depending on the flag.
	 */
	public List<String> getNoteTypes(boolean inSense) {
		findNotesAndTraits();
		// mNoteTypes always holds both keys, false and true, once built, so get never returns null
		// here.
		return new ArrayList<String>(mNoteTypes.get(inSense));
	}
	
	/**
	 * Gets the trait names used, at the entry or sense level depending on the flag.
	 */
	public List<String> getTraitNames(boolean inSense) {
		findNotesAndTraits();
		return new ArrayList<String>(mTraitNames.get(inSense));
	}
	
	/**
	 * Gets the trait values used for the specified trait name.
	 */
	public List<String> getTraitValues(String traitName) {
		findNotesAndTraits();
		Set<String> values = mTraitValues.get(traitName);
		return values != null ? new ArrayList<String>(values) : new ArrayList<String>();
	}

	public void forgetNotesAndTraits() {
		mNoteTypes = null;
	}

	private void findNotesAndTraits() {
		if (mNoteTypes == null) {
			mNoteTypes = new HashMap<Boolean, Set<String>>();
			mTraitNames = new HashMap<Boolean, Set<String>>();
			mTraitValues = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
			for (boolean inSense : new boolean[] {false, true}) {
				mNoteTypes.put(inSense, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
				mTraitNames.put(inSense, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
			}
			for (Element entryElement : mEntries.values()) {
				addNotesAndTraits(entryElement, false);
				// Only direct child senses are scanned; notes and traits deeper down, for example
				// in examples, are not collected.
				for (Element sense : LiftEntry.getChildElements(
						entryElement, LiftTag.SENSE.getTag())) {
					addNotesAndTraits(sense, true);
				}
			}
		}
	}
	
	/**
	 * Collects the types of the element's child notes, and the names and
	 * values of its child traits.
	 */
	private void addNotesAndTraits(Element element, boolean inSense) {
		for (Element note : LiftEntry.getChildElements(element, LiftTag.NOTE.getTag())) {
			String type = note.getAttribute(ATTR_TYPE);
			if (StringUtils.isNotBlank(type)) {
				mNoteTypes.get(inSense).add(type);
			}
		}
		for (Element trait : LiftEntry.getChildElements(element, LiftTag.TRAIT.getTag())) {
			String name = trait.getAttribute(ATTR_NAME);
			String value = trait.getAttribute(ATTR_VALUE);
			if (StringUtils.isNotBlank(name)) {
				mTraitNames.get(inSense).add(name);
				if (StringUtils.isNotBlank(value)) {
					Set<String> values = mTraitValues.computeIfAbsent(
							name, k -> new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
					values.add(value);
				}
			}
		}
	}
	
	/**
	 * Looks for any fields defined in the header or used in the document
	 * and creates a list of them for each level.
	 */
	private Map<LiftTextKind, List<LiftFieldInfo>> findFieldDefinitions() {
		Map<LiftTextKind, Map<String, LiftFieldInfo>> allFields =
				new HashMap<LiftTextKind, Map<String, LiftFieldInfo>>();
		for (LiftTextKind kind : new LiftTextKind[] {LiftTextKind.ENTRY_FIELD, LiftTextKind.SENSE_FIELD,
				LiftTextKind.EXAMPLE_FIELD}) {
			allFields.put(kind, new LinkedHashMap<String, LiftFieldInfo>());
		}
		// If the FieldWorks fields header is present, use it to learn the
		// levels and languages of fields.
		Map<String, Languages> fwFieldLanguages = new HashMap<String, Languages>();
		Element headerElement = getFirstChild(mDocument.getDocumentElement(), TAG_HEADER);
		Element fieldsElement = headerElement != null
				? getFirstChild(headerElement, TAG_FIELDS) : null;
		if (fieldsElement != null) {
			for (Element field : LiftEntry.getChildElements(
					fieldsElement, LiftTag.FIELD.getTag())) {
				String fieldType = field.getAttribute(ATTR_TAG);
				Map<String, String> specParts = parseFieldSpec(getFieldSpecText(field));
				LiftTextKind kind = getLevelFromSpecClass(specParts.get(SPEC_CLASS));
				Languages languages = getLanguagesFromSpec(specParts.get(SPEC_WS));
				// Languages are recorded even for fields that aren't listed, so that a used field
				// of that type still gets its declared languages in addUsedFields.
				fwFieldLanguages.put(fieldType, languages);
				if (StringUtils.isNotBlank(fieldType) && kind != null
						&& isTextFieldType(specParts.get(SPEC_TYPE))) {
					allFields.get(kind).put(fieldType,
							new LiftFieldInfo(fieldType, kind, languages));
				}
			}
		}
		// The header fields are added first, so a field used in the entries doesn't replace a
		// definition from the header.
		for (Element entryElement : mEntries.values()) {
			addUsedFields(entryElement, LiftTextKind.ENTRY_FIELD, allFields, fwFieldLanguages);
			for (Element sense : LiftEntry.getChildElements(
					entryElement, LiftTag.SENSE.getTag())) {
				addUsedFields(sense, LiftTextKind.SENSE_FIELD, allFields, fwFieldLanguages);
				for (Element example : LiftEntry.getChildElements(sense, LiftTag.EXAMPLE.getTag())) {
					addUsedFields(example, LiftTextKind.EXAMPLE_FIELD, allFields, fwFieldLanguages);
				}
			}
		}
		Map<LiftTextKind, List<LiftFieldInfo>> result = new HashMap<LiftTextKind, List<LiftFieldInfo>>();
		for (Map.Entry<LiftTextKind, Map<String, LiftFieldInfo>> entry : allFields.entrySet()) {
			result.put(entry.getKey(), new ArrayList<LiftFieldInfo>(entry.getValue().values()));
		}
		return result;
	}
	
	/**
	 * Adds a new custom field definition to the LIFT file, in the fields
	 * header. The field is not yet used on any element - you must add a used
	 * field separately to use the field on a particular element. All added
	 * field definitions are saved at once by calling save. Returns true if
	 * the field was added, or false if the field was not valid.
	 */
	boolean addFieldDefinition(String type, LiftTextKind kind, Languages languages) {
		boolean fieldAdded = false;
		String text = StringUtils.nullToEmpty(type).trim();
		// A definition is rejected when the type is blank, the kind is not a field level, the
		// languages are null, or the type is already defined.
		if (StringUtils.isNotBlank(text) && kind.isField() && languages != null
				&& !hasFieldDefinition(text)) {
			Element documentElement = mDocument.getDocumentElement();
			Element headerElement = getFirstChild(documentElement, TAG_HEADER);
			if (headerElement == null) {
				headerElement = mDocument.createElement(TAG_HEADER);
				// A new header goes first in the root, ahead of any entries.
				documentElement.insertBefore(headerElement, documentElement.getFirstChild());
			}
			Element fieldsElement = getFirstChild(headerElement, TAG_FIELDS);
			if (fieldsElement == null) {
				fieldsElement = mDocument.createElement(TAG_FIELDS);
				headerElement.appendChild(fieldsElement);
			}
			Element fieldElement = mDocument.createElement(LiftTag.FIELD.getTag());
			fieldElement.setAttribute(ATTR_TAG, text);
			Element formElement = mDocument.createElement(LiftTag.FORM.getTag());
			formElement.setAttribute("lang", LANG_FIELD_SPEC);
			Element textElement = mDocument.createElement(LiftTag.TEXT.getTag());
			String fieldDefinition = SPEC_CLASS + "=" + getFieldClass(kind)
					+ "; " + SPEC_TYPE + "=MultiUnicode"
					+ "; " + SPEC_WS + "=" + getFieldWritingSystems(languages);
			textElement.setTextContent(fieldDefinition);
			formElement.appendChild(textElement);
			fieldElement.appendChild(formElement);
			fieldsElement.appendChild(fieldElement);
			// The cached definitions are cleared so the next lookup sees the new field. The
			// changed flag makes the next save rewrite the whole document.
			mFieldDefinitions = null;
			mFieldDefinitionsChanged = true;
			fieldAdded = true;
		}
		return fieldAdded;
	}
	
	/**
	 * Returns true if there is already a field definition of the specified
	 * type.
	 */
	boolean hasFieldDefinition(String type) {
		boolean hasField = false;
		String text = StringUtils.nullToEmpty(type).trim();
		Element headerElement = getFirstChild(mDocument.getDocumentElement(), TAG_HEADER);
		Element fieldsElement = headerElement != null
				? getFirstChild(headerElement, TAG_FIELDS) : null;
		if (StringUtils.isNotBlank(text) && fieldsElement != null) {
			for (Element field : LiftEntry.getChildElements(
					fieldsElement, LiftTag.FIELD.getTag())) {
				if (text.equals(field.getAttribute(ATTR_TAG))) {
					hasField = true;
					break;
				}
			}
		}
		return hasField;
	}
	
	/**
	 * Returns true if field definitions have been added since this
	 * document was loaded from disk or saved.
	 */
	boolean hasChangedFieldDefinitions() {
		return mFieldDefinitionsChanged;
	}
	
	private static String getFieldClass(LiftTextKind kind) {
		String fieldClass = "LexEntry";
		if (kind == LiftTextKind.SENSE_FIELD) {
			fieldClass = "LexSense";
		} else if (kind == LiftTextKind.EXAMPLE_FIELD) {
			fieldClass = "LexExampleSentence";
		}
		return fieldClass;
	}

	private static String getFieldWritingSystems(Languages languages) {
		String writingSystems = "kwsAnal";
		if (languages == Languages.VERNACULAR) {
			writingSystems = "kwsVern";
		} else if (languages == Languages.BOTH) {
			writingSystems = "kwsVernAnals";
		}
		return writingSystems;
	}
	
	private static void addUsedFields(Element containingElement,
			LiftTextKind level, Map<LiftTextKind, Map<String, LiftFieldInfo>> allFields,
			Map<String, Languages> defaultLanguages) {
		Map<String, LiftFieldInfo> fields = allFields.get(level);
		for (Element field : LiftEntry.getChildElements(containingElement, LiftTag.FIELD.getTag())) {
			String type = field.getAttribute(ATTR_TYPE);
			// The first use of a type sets its info; a type with no header spec defaults to
			// analysis languages.
			if (StringUtils.isNotBlank(type) && !fields.containsKey(type)) {
				Languages languages = defaultLanguages.get(type);
				if (languages == null) {
					languages = Languages.ANALYSIS;
				}
				fields.put(type, new LiftFieldInfo(type, level, languages));
			}
		}
	}

	/**
	 * Gets the text value of the writing system form on a field that
	 * FieldWorks uses to define the field. Returns an empty string if
	 * the field doesn't have this.
	 */
	private static String getFieldSpecText(Element field) {
		String text = "";
		for (Element form : LiftEntry.getChildElements(field, LiftTag.FORM.getTag())) {
			if (LANG_FIELD_SPEC.equals(form.getAttribute("lang"))) {
				// If several spec forms exist, the last one wins.
				text = form.getTextContent();
			}
		}
		return text;
	}
	
	/**
	 * Parses the text of a field specification like
	 * "Class=LexEntry; Type=String; WsSelector=kwsAnal; DstLabel=Form;"
	 * into a map of property names to values.
	 */
	static Map<String, String> parseFieldSpec(String text) {
		Map<String, String> properties = new HashMap<String, String>();
		for (String part : StringUtils.nullToEmpty(text).split(";")) {
			int equals = part.indexOf('=');
			// An '=' at position 0 gives an empty name, so parts like that are skipped, as are
			// parts with no '='. Values keep any further '='.
			if (equals > 0) {
				properties.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
			}
		}
		return properties;
	}
	
	private static LiftTextKind getLevelFromSpecClass(String fieldClass) {
		LiftTextKind kind = null;
		if ("LexEntry".equals(fieldClass)) {
			kind = LiftTextKind.ENTRY_FIELD;
		} else if ("LexSense".equals(fieldClass)) {
			kind = LiftTextKind.SENSE_FIELD;
		} else if ("LexExampleSentence".equals(fieldClass)) {
			kind = LiftTextKind.EXAMPLE_FIELD;
		}
		return kind;
	}
	
	private static boolean isTextFieldType(String fieldType) {
		// Matching is by substring, so types such as "MultiUnicode" and "MultiString" both count
		// as text fields.
		return fieldType != null
				&& (fieldType.contains("String") || fieldType.contains("Unicode"));
	}

	private static Languages getLanguagesFromSpec(String wsSelector) {
		String selector = StringUtils.nullToEmpty(wsSelector).toLowerCase();
		boolean hasVernacular = selector.contains("vern");
		boolean hasAnalysis = selector.contains("anal");
		// A selector with neither "vern" nor "anal", or an empty one, gives analysis.
		Languages languages = Languages.ANALYSIS;
		if (hasVernacular && hasAnalysis) {
			languages = Languages.BOTH;
		} else if (hasVernacular) {
			languages = Languages.VERNACULAR;
		}
		return languages;
	}

	private static Element getFirstChild(Element parent, String tag) {
		List<Element> children = LiftEntry.getChildElements(parent, tag);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * Adds the entry element to the document, at its previous position if it
	 * was removed earlier, otherwise after the last entry.
	 */
	private void insertEntryElement(String entryId, Element entryElement) {
		Element root = mDocument.getDocumentElement();
		// The anchor is used once; if its entry is gone too, the new entry is appended after the
		// last entry instead.
		String anchorId = mRemovedEntryAnchors.remove(entryId);
		Element anchor = anchorId != null ? getEntryOrDeletedElement(anchorId) : null;
		if (anchor != null) {
			root.insertBefore(entryElement, anchor);
			// A newline is inserted between the reinserted entry and its anchor so the entries
			// stay separated in a full rewrite.
			root.insertBefore(mDocument.createTextNode("\n"), anchor);
		} else {
			List<Element> entries = LiftEntry.getChildElements(root, LiftTag.ENTRY.getTag());
			if (entries.isEmpty()) {
				root.appendChild(entryElement);
			} else {
				// The new entry goes right after the last entry element, ahead of any trailing
				// whitespace or other nodes.
				Node nextSibling = entries.get(entries.size() - 1).getNextSibling();
				root.insertBefore(mDocument.createTextNode("\n"), nextSibling);
				root.insertBefore(entryElement, nextSibling);
			}
		}
	}

	/**
	 * Gets the entry id (or guid) of the first known entry element which
	 * follows the given entry element in the document, or null if there is none.
	 */
	private String getFollowingEntryId(Element before) {
		String followingId = null;
		Map<Element, String> idMap = getKeysByElement();
		Node node = before.getNextSibling();
		while (node != null && followingId == null) {
			if (node instanceof Element) {
				// Elements that are not known entries are skipped, so the anchor is always an
				// entry this document tracks.
				followingId = idMap.get(node);
			}
			node = node.getNextSibling();
		}
		return followingId;
	}

	/**
	 * Removes the specified element, along with any indentation whitespace
	 * preceding it.
	 */
	private static void removeWithIndent(Element element) {
		Node prev = element.getPreviousSibling();
		if (prev != null && prev.getNodeType() == Node.TEXT_NODE
				&& prev.getNodeValue().trim().isEmpty()) {
			prev.getParentNode().removeChild(prev);
		}
		element.getParentNode().removeChild(element);
	}

	/**
	 * Reorders the entries in mEntries so they match the document order.
	 * Needed since replaced or added entries are put at the end of the map.
	 */
	private void orderEntriesAsInDocument() {
		// An identity map is used because DOM elements must be matched by reference and not by
		// equals.
		Map<Element, String> idMap = new IdentityHashMap<Element, String>();
		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			idMap.put(entry.getValue(), entry.getKey());
		}
		Map<String, Element> reordered = new LinkedHashMap<String, Element>();
		for (Element entry : LiftEntry.getChildElements(
				mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			String id = idMap.get(entry);
			if (id != null) {
				reordered.put(id, entry);
			}
		}
		mEntries.clear();
		mEntries.putAll(reordered);
	}

	/**
	 * Maps the entry elements of the document to the keys used for them.
	 */
	private Map<Element, String> getKeysByElement() {
		Map<Element, String> idMap = new IdentityHashMap<Element, String>();
		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			idMap.put(entry.getValue(), entry.getKey());
		}
		for (Map.Entry<String, Element> entry : mDeletedEntries.entrySet()) {
			idMap.put(entry.getValue(), entry.getKey());
		}
		return idMap;
	}
	
	/**
	 * Puts all the non-deleted entries from the document into a map
	 * according to their ids. Records a key (null for a deleted entry)
	 * for each entry element, in document order.
	 */
	private void indexEntries() {
		mEntries.clear();
		mDeletedEntries.clear();
		List<String> entryKeys = new ArrayList<String>();
		Element root = mDocument.getDocumentElement();
		int entryNumber = 0;
		for (Element entryNode : LiftEntry.getChildElements(root, LiftTag.ENTRY.getTag())) {
			String id = null;
			if (!entryNode.hasAttribute(ATTR_DATE_DELETED)) {
				id = entryNode.getAttribute(ATTR_ID);
				// The key falls back from id to guid to "entry-N", where N is the element's
				// position, counting deleted entries.
				if (StringUtils.isBlank(id)) {
					id = entryNode.getAttribute(ATTR_GUID);
				}
				if (StringUtils.isBlank(id)) {
					id = "entry-" + entryNumber;
				}
				// Duplicate ids get the entry number appended.
				if (mEntries.containsKey(id)) {
					// For example, a second entry with id "a" at position 4 is keyed "a#4".
					id = id + "#" + entryNumber;
				}
				mEntries.put(id, entryNode);
			}
			// A deleted entry keeps a null key, so the key list stays parallel to the entry
			// elements of the text.
			entryKeys.add(id);
			entryNumber++;
		}
		setEntryKeys(entryKeys);
	}
	
	/**
	 * Recomputes the stored entry ids to match the document, in order.
	 * Used after the document has been written out as a whole.
	 */
	private void reindexEntryKeys() {
		Map<Element, String> idMap = getKeysByElement();
		List<String> entryKeys = new ArrayList<String>();
		for (Element entryNode : LiftEntry.getChildElements(
				mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			entryKeys.add(idMap.get(entryNode));
		}
		setEntryKeys(entryKeys);
	}
	
	private void setEntryKeys(List<String> entryKeys) {
		mEntryKeys.clear();
		mEntryKeys.addAll(entryKeys);
		mEntryKeySet.clear();
		mEntryKeySet.addAll(entryKeys);
	}

	/**
	 * Finds the location of each entry element within the persisted text.
	 * If the number of located entries does not correspond to the entries
	 * known from the document, the locations are discarded.
	 */
	private void locateEntries() {
		mEntryRanges = LiftEntryLocator.locateEntries(mText);
		// A count mismatch means positions can't be trusted to line up with the keys, so splicing
		// is turned off until the next load or save.
		if (mEntryRanges != null && mEntryRanges.size() != mEntryKeys.size()) {
			mEntryRanges = null;
		}
	}
	
	/**
	 * Builds the file text from the persisted text by replacing the entries
	 * for the specified ids, removing entries that were removed from the
	 * document, and inserting added entries after the last entry (or before
	 * the root end tag if there are none). The keys of the entries in the
	 * resulting text are added to writtenKeys in their order of appearance.
	 */
	private String buildTextWithModifiedEntries(Set<String> modifiedIds,
			List<String> writtenKeys) throws IOException {
		// The splice walks mEntryKeys and mEntryRanges in parallel; save only calls this when
		// locateEntries left the ranges matching the keys one for one, so index i names the same
		// entry in both lists.
		StringBuilder builder = new StringBuilder(mText.length() + 1024);
		int textPos = 0;
		for (int i = 0; i < mEntryKeys.size(); i++) {
			String id = mEntryKeys.get(i);
			int[] range = mEntryRanges.get(i);
			Element element = id != null ? getEntryOrDeletedElement(id) : null;
			// A key with no element, live or deleted, means the entry was removed since the last
			// load or save, so its text is dropped along with its leading indentation and line
			// separator, and it is not added to writtenKeys.
			if (id != null && element == null) {
				builder.append(mText, textPos, getRemovalStart(range[0], textPos));
				textPos = range[1];
				continue;
			}
			// Unmodified entries and deleted entries (null key) are not copied here; their text
			// stays in the gap that is copied at the next replacement or at the end, so their
			// original bytes are kept exactly.
			if (id != null && modifiedIds.contains(id)) {
				builder.append(mText, textPos, range[0]);
				builder.append(serializeNode(element));
				textPos = range[1];
			}
			// writtenKeys must come out parallel to the entry elements of the new text, because
			// save hands it to setEntryKeys before locateEntries checks the counts against it.
			writtenKeys.add(id);
		}
		List<String> insertedIds = new ArrayList<String>();
		Map<Element, String> idMap = getKeysByElement();
		for (Element entryElement : LiftEntry.getChildElements(
				mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			String id = idMap.get(entryElement);
			// An entry is new to the file when it is live and was not among the keys of the
			// persisted text; this also catches an entry that was removed and then put back, and
			// so returns at its anchor position in the document.
			if (id != null && mEntries.containsKey(id) && !mEntryKeySet.contains(id)) {
				insertedIds.add(id);
			}
		}
		// Inserted entries go after all existing ones in the text, so their keys are appended in
		// the same order they are written below.
		writtenKeys.addAll(insertedIds);
		if (!insertedIds.isEmpty()) {
			boolean placeInside = !mEntryRanges.isEmpty();
			int insertPos = placeInside ? mEntryRanges.get(mEntryRanges.size() - 1)[1]
					: getInsertionPointWithoutEntries();
			// If the last entry was removed, textPos may already be past that entry's end, and
			// going back would copy its removed text again.
			insertPos = Math.max(insertPos, textPos);
			builder.append(mText, textPos, insertPos);
			textPos = insertPos;
			for (String id : insertedIds) {
				// Inside the entry section each new entry follows a separator; before the root end
				// tag each is followed by one instead, so the end tag stays on its own line.
				if (placeInside) {
					builder.append(mLineSeparator).append(serializeNode(mEntries.get(id)));
				} else {
					builder.append(serializeNode(mEntries.get(id))).append(mLineSeparator);
				}
			}
		}
		// Everything after the last change, including the root end tag and anything trailing it,
		// is copied unchanged.
		builder.append(mText, textPos, mText.length());
		return builder.toString();
	}
	
	/**
	 * Gets the start of the indentation preceding the element which starts
	 * at the specified position, along with its line separator, when an
	 * entry is removed from the text. The specified text position is the limit.
	 */
	private int getRemovalStart(int entryStart, int textPos) {
		int start = entryStart;
		// Only trailing spaces and tabs are taken back, and never past textPos, so text already
		// copied is not removed again.
		while (start > textPos && isIndentChar(mText.charAt(start - 1))) {
			start--;
		}
		if (start > textPos && mText.startsWith(mLineSeparator, start - mLineSeparator.length())) {
			start -= mLineSeparator.length();
		}
		return Math.max(start, textPos);
	}
	
	/**
	 * Gets the file position at which added entries can be inserted when
	 * there are no entries in the file, which is the start of the line
	 * if the only thing on that line is the root element's end tag and its
	 * indentation. If not, the entries are just inserted at the end tag.
	 */
	private int getInsertionPointWithoutEntries() {
		int endTagStart = getRootEndTagStart();
		int indentStart = endTagStart;
		while (indentStart > 0 && isIndentChar(mText.charAt(indentStart - 1))) {
			indentStart--;
		}
		// For a file ending "\n  </lift>", the insertion point is the start of that indented line,
		// so inserted entries come before the indentation.
		boolean ownLine = indentStart > 0 && mText.charAt(indentStart - 1) == '\n';
		return ownLine ? indentStart : endTagStart;
	}
	
	private static boolean isIndentChar(char c) {
		return c == ' ' || c == '\t';
	}
	
	/**
	 * Finds the start position of the end tag of the root element in the
	 * persisted text, or -1 if it cannot be found.
	 */
	private int getRootEndTagStart() {
		// The last occurrence is taken, so a matching string earlier in the text is not chosen.
		return mText.lastIndexOf("</" + mDocument.getDocumentElement().getNodeName());
	}
	
	/**
	 * Gives the current document as text, with the XML declaration and
	 * a final line separator. Used when the file structure doesn't
	 * permit splicing changed entries into the original text.
	 */
	private String buildTextFromDocument() throws IOException {
		return XML_DECLARATION + mLineSeparator + serializeNode(mDocument)
				+ mLineSeparator;
	}
	
	/**
	 * Converts something from the XML document (an entire document, or an
	 * element) to text, without adding any whitespace. The result is
	 * entirely for machine use, so there should be no need to make it
	 * easier for a human to read.
	 */
	private String serializeNode(Node node) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(output));
		} catch (TransformerException e) {
			throw new IOException("Error writing LIFT file: " + e.getMessage(), e);
		}
		String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
		// Output is normalised to "\n" first, so that converting to mLineSeparator never gives
		// "\r\r\n".
		text = text.replace("\r\n", "\n");
		// Some transformers write supplementary characters as numeric references; this restores
		// them as literal characters.
		text = unescapeSupplementaryCharacters(text);
		if (!mLineSeparator.equals("\n")) {
			text = text.replace("\n", mLineSeparator);
		}
		return text;
	}

	// Matches comments, CDATA sections, and decimal or hex numeric character
	// references. Only the references are examined by
	// unescapeSupplementaryCharacters
	private static final Pattern SUPPLEMENTARY_REF_PATTERN = Pattern.compile(
			"<!--.*?-->|<!\\[CDATA\\[.*?]]>|&#([0-9]+);|&#x([0-9a-fA-F]+);", Pattern.DOTALL);

	/**
	 * Replaces numeric character references to supplementary characters,
	 * like "&#128120;", with the characters themselves. Other character
	 * references, and anything in comments and CDATA, are left unmodified.
	 */
	static String unescapeSupplementaryCharacters(String xml) {
		StringBuilder builder = new StringBuilder(xml.length());
		Matcher matcher = SUPPLEMENTARY_REF_PATTERN.matcher(xml);
		int copied = 0;
		while (matcher.find()) {
			String decimal = matcher.group(1);
			String hex = matcher.group(2);
			if (decimal == null && hex == null) {
				// Comments and CDATA are matched only so that references inside them are skipped
				// over and left alone.
				continue;
			}
			int codePoint = decimal != null ? parseCodePoint(decimal, 10) : parseCodePoint(hex, 16);
			// A failed parse gives -1, so a reference that is too large or malformed stays as it
			// is.
			if (Character.isSupplementaryCodePoint(codePoint)) {
				builder.append(xml, copied, matcher.start());
				builder.appendCodePoint(codePoint);
				copied = matcher.end();
			}
		}
		builder.append(xml, copied, xml.length());
		return builder.toString();
	}

	private static int parseCodePoint(String digits, int radix) {
		int codePoint;
		try {
			codePoint = Integer.parseInt(digits, radix);
		} catch (NumberFormatException e) {
			codePoint = -1;
		}
		return codePoint;
	}
	
	private byte[] encode(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (mHasBom) {
			byte[] withBom = new byte[UTF8_BOM.length + bytes.length];
			System.arraycopy(UTF8_BOM, 0, withBom, 0, UTF8_BOM.length);
			System.arraycopy(bytes, 0, withBom, UTF8_BOM.length, bytes.length);
			return withBom;
		}
		return bytes;
	}
	
	/**
	 * Moves the temporary file over the actual file. If the move fails, it
	 * is repeated a few times, and as a final resort the file is simply
	 * copied over the target.
	 */
	private static void replaceFile(Path temp, Path target) throws IOException {
		boolean moved = false;
		int attempt = 0;
		// FileSystemException covers transient failures such as a file locked by another process;
		// other IOExceptions are not retried.
		while (!moved && attempt < MOVE_ATTEMPTS) {
			attempt++;
			try {
				try {
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				}
				moved = true;
			} catch (FileSystemException e) {
				pause();
			}
		}
		if (!moved) {
			// The final copy is not atomic, but it replaces the target when renaming keeps
			// failing.
			Files.copy(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	private static void pause() {
		try {
			Thread.sleep(MOVE_RETRY_DELAY_MS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it. The retry loop keeps
			// going.
			Thread.currentThread().interrupt();
		}
	}
	
	private static DocumentBuilderFactory createDocumentBuilderFactory()
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		// External DTDs are not loaded and secure processing is enabled, so parsing never fetches
		// external resources.
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}
	
	private static boolean startsWithBom(byte[] bytes) {
		return bytes.length >= UTF8_BOM.length
				&& bytes[0] == UTF8_BOM[0]
				&& bytes[1] == UTF8_BOM[1]
				&& bytes[2] == UTF8_BOM[2];
	}
	
	private static String computeChecksum(byte[] bytes) {
		StringBuilder checksum = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
			for (byte b : digest) {
				// The result is 64 lowercase hex characters, two for each of the digest's 32
				// bytes.
				checksum.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return checksum.toString();
	}
}
