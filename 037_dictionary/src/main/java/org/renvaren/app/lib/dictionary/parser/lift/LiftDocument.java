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

import javax.xml.XMLConstants;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LiftDocument {

	/** Bytes of the UTF-8 byte-order mark. */
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	/** The XML declaration written at the start of a document. */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/** The LIFT version used when a new document is created. */
	private static final String LIFT_VERSION = "0.13";
	/** The number of leading characters scanned for the producer attribute. */
	private static final int PRODUCER_SCAN_LENGTH = 4096;
	/** Matches the dateDeleted attribute of an entry's opening tag. */
	private static final Pattern DATE_DELETED_PATTERN = Pattern.compile("\\sdateDeleted\\s*=");
	/** Matches the producer attribute of the lift element. */
	private static final Pattern PRODUCER_PATTERN = Pattern.compile("<lift\\b[^>]*?\\bproducer\\s*=\\s*\"([^\"]*)\"");

	/** The XML attribute names. */
	private static final String ATTR_DATE_CREATED = "dateCreated";
	private static final String ATTR_DATE_DELETED = "dateDeleted";
	private static final String ATTR_DATE_MODIFIED = "dateModified";
	private static final String ATTR_GUID = "guid";
	private static final String ATTR_ID = "id";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_TAG = "tag";
	/** The Xalan property controlling the indent amount. */
	private static final String INDENT_AMOUNT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";
	/** The LIFT attribute names, holder and field-spec constants. */
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NAME = "name";
	private static final String TAG_HEADER = "header";
	private static final String TAG_FIELDS = "fields";
	private static final String LANG_FIELD_SPEC = "qaa-x-spec";
	private static final String SPEC_CLASS = "Class";
	private static final String SPEC_TYPE = "Type";
	private static final String SPEC_WS = "WsSelector";

	/** Number of attempts to move a file into place, and the delay between them. */
	private static final int MOVE_ATTEMPTS = 5;
	private static final long MOVE_RETRY_DELAY_MS = 100;

	/** Matches XML comments and CDATA sections (left untouched) and decimal or hex character references. */
	private static final Pattern SUPPLEMENTARY_REF_PATTERN = Pattern
			.compile("<!--.*?-->|<!\\[CDATA\\[.*?]]>|&#([0-9]+);|&#x([0-9a-fA-F]+);", Pattern.DOTALL);

	private Document mDocument;
	/** Main (non-deleted) entries keyed by their ids, in document order. */
	private final Map<String, Element> mEntries = new LinkedHashMap<>();
	/** Soft-deleted entries (dateDeleted) keyed by their ids. */
	private final Map<String, Element> mDeletedEntries = new HashMap<>();
	/** For entries recently deleted in memory, the id of the entry that followed them, so a re-add lands in place. */
	private final Map<String, String> mRemovedEntryAnchors = new HashMap<>();
	/** Cached field definitions (by level), built on first use and forgotten after a reload. */
	private Map<LiftTextKind, List<LiftFieldInfo>> mFieldDefinitions;
	/** Cached note types and trait names/values (by sense level), built on first use; nulled on reload or when forgotten. */
	private Map<Boolean, Set<String>> mNoteTypes;
	private Map<Boolean, Set<String>> mTraitNames;
	private Map<String, Set<String>> mTraitValues;
	/** The key of each entry element in the file, in document order, or null for a deleted entry. */
	private final List<String> mEntryKeys = new ArrayList<>();
	private final Set<String> mEntryKeySet = new HashSet<>();
	/** The exact text of the document as last read from or written to disk. */
	private String mText = "";
	/** The text ranges of the entry elements in the text, one per entry key. */
	private List<int[]> mEntryRanges;
	private String mChecksum = "";
	private String mLineSeparator = "\n";
	private boolean mHasBom;

	/**
	 * Creates the text of a new, empty LIFT document.
	 *
	 * @param producer The producer attribute of the lift element.
	 */
	public static String createEmptyLiftText(String producer) {
		// "&" is escaped first, so the entities added by the later replacements are not escaped a
		// second time.
		String safeProducer = StringUtils.nullToEmpty(producer).replace("&", "&amp;").replace("<", "&lt;")
				.replace("\"", "&quot;");

		return XML_DECLARATION + "\n" + "<lift producer=\"" + safeProducer + "\" version=\"" + LIFT_VERSION + "\">\n"
				+ "</lift>\n";
	}

	/**
	 * Reads the producer attribute of the lift element, without parsing the whole document.
	 *
	 * @param file The LIFT file.
	 */
	public static String readProducer(File file) {
		String producer = "";

		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buf = new byte[PRODUCER_SCAN_LENGTH];
			int len = in.readNBytes(buf, 0, buf.length);
			// Only the first PRODUCER_SCAN_LENGTH bytes are decoded. A multi-byte character cut
			// off at the end becomes a replacement character, which the pattern does not depend
			// on. A short file gives a shorter prefix.
			String prefix = new String(buf, 0, len, StandardCharsets.UTF_8);
			Matcher matcher = PRODUCER_PATTERN.matcher(prefix);

			if (matcher.find()) {
				// "&amp;" is unescaped last, so "&amp;lt;" becomes "&lt;" rather than "<". This
				// reverses the escaping done in createEmptyLiftText.
				producer = matcher.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
			}
		} catch (IOException e) {
			// A read error gives "", the same result as a file with no producer attribute.
			producer = "";
		}

		return producer;
	}

	/**
	 * Counts the non-deleted entries in the LIFT file without parsing it, or -1 if the file can't be read
	 * or its entries can't be located.
	 *
	 * @param file The LIFT file.
	 */
	public static int countEntries(File file) {
		int count = -1;

		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The BOM is skipped so that the text offsets match those that load uses.
			int start = startsWithBom(bytes) ? UTF8_BOM.length : 0;
			String text = new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
			List<int[]> ranges = LiftEntryLocator.locateEntries(text);

			// A null result means the entries could not be located, and the count stays -1. A file
			// that has no entries gives 0.
			if (ranges != null) {
				count = 0;

				for (int[] r : ranges) {
					if (!isDeletedEntryText(text, r[0])) {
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
	 * Counts the entries that have at least one form with the given language, without parsing the file.
	 *
	 * @param file The LIFT file.
	 * @param lang The language code.
	 */
	public static int countEntriesWithLanguage(File file, String lang) {
		int count = -1;
		// The backreference requires the same quote on both sides. For example, lang="en" and
		// lang='en' both match, but lang="en' does not.
		Pattern langPattern = Pattern.compile("\\blang\\s*=\\s*([\"'])" + Pattern.quote(lang) + "\\1");

		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			int start = startsWithBom(bytes) ? UTF8_BOM.length : 0;
			String text = new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
			List<int[]> ranges = LiftEntryLocator.locateEntries(text);

			if (ranges != null) {
				count = 0;

				for (int[] r : ranges) {
					String entryText = text.substring(r[0], r[1]);

					if (!isDeletedEntryText(text, r[0]) && langPattern.matcher(entryText).find()) {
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
	 * Reports whether an entry (starting at the given position in the already-read text) is deleted, by
	 * checking for a dateDeleted attribute in its opening tag.
	 */
	private static boolean isDeletedEntryText(String text, int entryStart) {
		int tagEnd = entryStart;
		char quote = 0;

		// The scan tracks quotes, so a '>' inside an attribute value does not end the opening tag.
		while (tagEnd < text.length() && (quote != 0 || text.charAt(tagEnd) != '>')) {
			char c = text.charAt(tagEnd);

			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			}

			tagEnd++;
		}

		// Only the opening tag is searched, so a dateDeleted attribute on a child element does not
		// mark the entry as deleted.
		return DATE_DELETED_PATTERN.matcher(text.substring(entryStart, tagEnd)).find();
	}

	/**
	 * Loads the LIFT file, parsing it into the in-memory document.
	 *
	 * @param file The LIFT file.
	 * @throws IOException If the file can't be read or parsed.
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
		mChecksum = computeChecksum(bytes);
		mHasBom = hasBom;
		mText = text;
		// A single "\r\n" anywhere in the file makes "\r\n" the separator for all text written
		// later.
		mLineSeparator = mText.contains("\r\n") ? "\r\n" : "\n";
		// Anchors refer to the previous document, so they are dropped.
		mRemovedEntryAnchors.clear();

		// Indexing must come before locating, because locateEntries checks the ranges against the
		// keys that indexing sets.
		indexEntries();
		locateEntries();

		// Cached lists come from the old document and are rebuilt on next use. findNotesAndTraits
		// rebuilds all three note and trait maps when mNoteTypes is null.
		mFieldDefinitions = null;
		mNoteTypes = null;
	}

	/**
	 * Saves the document to the LIFT file, splicing the XML of the given modified entries into their
	 * original text positions. Entries not in modifiedIds stay byte-identical with the file on disk,
	 * and entries deleted or added in memory become removed-from or appended-to the file.
	 *
	 * @param file The LIFT file.
	 * @param modifiedIds The ids of the in-memory entries that differ from the file as last loaded or
	 *			saved.
	 * @throws IOException If the file can't be written.
	 */
	public void save(File file, Set<String> modifiedIds) throws IOException {
		List<String> writtenKeys = new ArrayList<>();
		// Splicing needs entry ranges that were located and that match the entry keys one to one.
		// A file with no entries can still be spliced, but only if the root end tag is found,
		// since added entries are inserted before it. Otherwise the whole document is serialized.
		boolean canSplice = mEntryRanges != null && (!mEntryRanges.isEmpty() || getRootEndTagStart() >= 0);
		String text = canSplice ? buildTextWithModifiedEntries(modifiedIds, writtenKeys)
				: buildTextFromDocument();
		byte[] bytes = encode(text);
		Path target = file.toPath();
		Path dir = target.toAbsolutePath().getParent();
		// The temp file is created in the target's directory, so the move stays on one file system
		// and can be atomic.
		Path temp = Files.createTempFile(dir, file.getName(), ".tmp");
		boolean written = false;
		boolean replaced = false;

		try {
			Files.write(temp, bytes);
			written = true;
			replaceFile(temp, target);
			replaced = true;
		} catch (IOException e) {
			String message = written ? e.getMessage() + " (" + temp.toAbsolutePath() + ")" : e.getMessage();

			throw new IOException(message, e);
		} finally {
			// The temp file is kept only when it was written but could not be moved into place, so
			// the error message can name it. In every other case it is deleted.
			if (replaced || !written) {
				Files.deleteIfExists(temp);
			}
		}

		// The checksum, text and keys are updated only after the target was replaced. If any step
		// above throws, the object keeps describing the file as it was before.
		mChecksum = computeChecksum(bytes);
		mText = text;

		if (canSplice) {
			// The keys must be set before the entries are located again, because locating them
			// compares the range count with the key count.
			setEntryKeys(writtenKeys);
		} else {
			reindexEntryKeys();
		}

		locateEntries();
	}

	/**
	 * Checks whether the file on disk still matches the version that was loaded or last saved.
	 *
	 * @param file The LIFT file.
	 * @throws IOException If the file can't be read.
	 */
	public boolean isChangedOnDisk(File file) throws IOException {
		boolean changed = true;

		// A missing file counts as changed.
		if (file.exists()) {
			changed = !mChecksum.equals(computeChecksum(Files.readAllBytes(file.toPath())));
		}

		return changed;
	}

	/**
	 * Gets the ids of all the non-deleted entries, in document order.
	 */
	public List<String> getEntryIds() {
		return new ArrayList<>(mEntries.keySet());
	}

	/**
	 * Gets the number of non-deleted entries.
	 */
	public int getEntryCount() {
		return mEntries.size();
	}

	/**
	 * Gets an entry by id, or null if the entry doesn't exist or is deleted.
	 */
	public LiftEntry getEntry(String id) {
		Element element = mEntries.get(id);

		return element != null ? new LiftEntry(id, element) : null;
	}

	/** Gets the DOM element of a non-deleted entry by id, or null. */
	Element getEntryElement(String id) {
		return mEntries.get(id);
	}

	/** Adds a new entry with the given lexeme form and one empty sense, and returns its id. */
	String addNewEntry(String lang, String lexemeForm) {
		String guid = UUID.randomUUID().toString();
		String form = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(lexemeForm).trim());
		// Spaces in the id become "_". For example, "big  dog" gives "big_dog_" followed by the
		// guid. A blank form gives just the guid.
		String id = form.isEmpty() ? guid : form.replaceAll("\\s+", "_") + "_" + guid;
		Element entry = mDocument.createElement(LiftTag.ENTRY.getTag());
		String now = LiftEntry.getTimestamp();

		entry.setAttribute(ATTR_DATE_CREATED, now);
		entry.setAttribute(ATTR_DATE_MODIFIED, now);
		entry.setAttribute(ATTR_ID, id);
		entry.setAttribute(ATTR_GUID, guid);

		Element lexicalUnit = mDocument.createElement(LiftTag.LEXICAL_UNIT.getTag());
		entry.appendChild(lexicalUnit);

		if (!form.isEmpty()) {
			Element formElement = mDocument.createElement(LiftTag.FORM.getTag());
			formElement.setAttribute("lang", lang);

			Element text = mDocument.createElement(LiftTag.TEXT.getTag());
			text.appendChild(mDocument.createTextNode(form));
			formElement.appendChild(text);
			lexicalUnit.appendChild(formElement);
		}

		Element sense = mDocument.createElement(LiftTag.SENSE.getTag());
		sense.setAttribute(ATTR_ID, UUID.randomUUID().toString());
		entry.appendChild(sense);

		putEntryElement(id, entry);

		return id;
	}

	/** Gets the DOM element of an entry by id, whether it's deleted or not, or null. */
	Element getEntryOrDeletedElement(String id) {
		return mEntries.containsKey(id) ? mEntries.get(id) : mDeletedEntries.get(id);
	}

	/**
	 * Serializes an entry (identified by id) as XML text, or returns null if there is no such entry.
	 */
	String getEntryXml(String id) throws IOException {
		String xml = null;
		Element element = mEntries.get(id);

		if (element != null) {
			xml = serializeNode(element);
		}

		return xml;
	}

	/**
	 * Serializes an entry as XML text, indented, without extra layout whitespace, for display in a GUI.
	 * The structure is still that of LIFT XML.
	 */
	String getEntryXmlForDisplay(String id) throws IOException {
		String xml = null;
		Element element = mEntries.get(id);

		if (element != null) {
			// A deep clone is used, so display formatting never changes the document that gets
			// saved.
			Element copy = (Element) element.cloneNode(true);

			removeLayoutWhitespace(copy);

			StringWriter writer = new StringWriter();

			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();

				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(INDENT_AMOUNT_PROPERTY, "2");
				transformer.transform(new DOMSource(copy), new StreamResult(writer));
			} catch (TransformerException e) {
				throw new IOException("Error writing LIFT entry: " + e.getMessage(), e);
			}

			// Line breaks are normalized to "\n" for display, whatever separator the file uses.
			xml = unescapeSupplementaryCharacters(writer.toString().replace("\r\n", "\n")).trim();
		}

		return xml;
	}

	/** Removes the whitespace-only text nodes that sit between elements of an element tree. */
	private static void removeLayoutWhitespace(Element element) {
		// Whitespace is removed only where an element has child elements. Whitespace-only text of
		// an element with no child elements is kept as content.
		boolean hasChildElements = !LiftEntry.getChildElements(element, null).isEmpty();
		Node node = element.getFirstChild();

		while (node != null) {
			Node next = node.getNextSibling();

			if (node instanceof Element) {
				removeLayoutWhitespace((Element) node);
			} else if (hasChildElements && node.getNodeType() == Node.TEXT_NODE
					&& node.getNodeValue().trim().isEmpty()) {
				element.removeChild(node);
			}

			node = next;
		}
	}

	/** Reports whether an entry (by id) was in the file as last loaded or saved. */
	boolean isEntryInFile(String id) {
		return mEntryKeySet.contains(id);
	}

	/**
	 * Replaces the entry with the given id by the given element, adds the element as an entry if there
	 * is no entry with that id, or removes the entry if the element is null.
	 */
	void putEntryElement(String id, Element element) {
		Element current = getEntryOrDeletedElement(id);

		if (element == null) {
			if (current != null) {
				// The following entry is recorded before removal, so re-adding the same id puts
				// the entry back in its old place.
				mRemovedEntryAnchors.put(id, getFollowingEntryId(current));
				removeWithIndent(current);
			}
		} else if (current != null) {
			// replaceChild keeps the entry's position in the document.
			current.getParentNode().replaceChild(element, current);
		} else {
			insertEntryElement(id, element);
		}

		// The id is removed from both maps and then filed again by dateDeleted. This lets an entry
		// move between the live and deleted maps when it is replaced.
		mEntries.remove(id);
		mDeletedEntries.remove(id);

		if (element != null) {
			// An entry with dateDeleted is kept apart from the main entries.
			if (element.hasAttribute(ATTR_DATE_DELETED)) {
				mDeletedEntries.put(id, element);
			} else {
				mEntries.put(id, element);
			}
		}

		// Needed because insertion can place a new element before existing ones, and LinkedHashMap
		// keeps insertion order, not document order.
		orderEntriesAsInDocument();
	}

	/**
	 * Gets the parts of speech used in the entries, sorted case-insensitively.
	 */
	public List<String> getPartsOfSpeech() {
		Set<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		for (Element entry : mEntries.values()) {
			NodeList nodes = entry.getElementsByTagName(LiftTag.GRAMMATICAL_INFO.getTag());

			for (int i = 0; i < nodes.getLength(); i++) {
				String value = ((Element) nodes.item(i)).getAttribute(ATTR_VALUE);

				if (StringUtils.isNotBlank(value)) {
					values.add(value);
				}
			}
		}

		return new ArrayList<>(values);
	}

	/**
	 * Gets the relation types used in the entries, sorted case-insensitively, excluding the structural
	 * relation types.
	 */
	public List<String> getRelationTypes() {
		Set<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		for (Element entry : mEntries.values()) {
			NodeList nodes = entry.getElementsByTagName(LiftTag.RELATION.getTag());

			for (int i = 0; i < nodes.getLength(); i++) {
				String value = ((Element) nodes.item(i)).getAttribute(ATTR_TYPE);

				if (StringUtils.isNotBlank(value) && !LiftEntry.isStructuralRelationType(value)) {
					values.add(value);
				}
			}
		}

		return new ArrayList<>(values);
	}

	/**
	 * Finds the id of the (non-deleted) entry the given ref points to.  A ref may be an entry id
	 * or a sense id, and a sense ref is turned into a ref to the entry that owns the sense.
	 *
	 * @param ref The ref.
	 * @return The entry id, or null if there is no entry referenced by the given ref.
	 */
	public String findEntryIdForRef(String ref) {
		String entryId = null;

		if (StringUtils.isNotBlank(ref)) {
			if (mEntries.containsKey(ref)) {
				entryId = ref;
			} else {
				for (Map.Entry<String, Element> entryInfo : mEntries.entrySet()) {
					NodeList senses = entryInfo.getValue().getElementsByTagName(LiftTag.SENSE.getTag());

					for (int i = 0; i < senses.getLength(); i++) {
						if (ref.equals(((Element) senses.item(i)).getAttribute(ATTR_ID))) {
							entryId = entryInfo.getKey();
							break;
						}
					}

					if (entryId != null) {
						break;
					}
				}
			}
		}

		return entryId;
	}

	/**
	 * Gets the definitions of the custom fields used at the given level of the entries: text fields
	 * that are in the field-definition holder of the header, plus fields that are used in the entries
	 * without definitions. The definitions are cached and remembered until the next reload.
	 *
	 * @param level The level of field.
	 * @return The field definitions; never null.
	 */
	public List<LiftFieldInfo> getFieldDefinitions(LiftTextKind level) {
		if (mFieldDefinitions == null) {
			mFieldDefinitions = findFieldDefinitions();
		}

		List<LiftFieldInfo> definitions = mFieldDefinitions.get(level);

		// A missing level gives a new empty list each time.
		return definitions != null ? definitions : new ArrayList<>();
	}

	/** Gets the note types used at the given level, sorted case-insensitively. */
	public List<String> getNoteTypes(boolean senseLevel) {
		findNotesAndTraits();

		// A copy is returned, so callers can't change the cache.
		return new ArrayList<>(mNoteTypes.get(Boolean.valueOf(senseLevel)));
	}

	/** Gets the trait names used at the given level, sorted case-insensitively. */
	public List<String> getTraitNames(boolean senseLevel) {
		findNotesAndTraits();

		return new ArrayList<>(mTraitNames.get(Boolean.valueOf(senseLevel)));
	}

	/** Gets the values used with the given trait name across the entries, sorted case-insensitively. */
	public List<String> getTraitValues(String traitName) {
		findNotesAndTraits();

		Set<String> values = mTraitValues.get(traitName);

		return values != null ? new ArrayList<>(values) : new ArrayList<>();
	}

	/** Forgets the cached note type, trait name and trait value lists, so that they are collected again
	 * on next use. */
	public void forgetNotesAndTraits() {
		// Nulling mNoteTypes alone is enough, because findNotesAndTraits rebuilds all three maps
		// whenever it is null.
		mNoteTypes = null;
	}

	/** Collects the note types and trait names and values for the entries, if they have not been
	 * collected yet. */
	private void findNotesAndTraits() {
		if (mNoteTypes == null) {
			mNoteTypes = new HashMap<>();
			mTraitNames = new HashMap<>();
			mTraitValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

			for (boolean senseLevel : new boolean[] { false, true }) {
				mNoteTypes.put(senseLevel, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
				mTraitNames.put(senseLevel, new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
			}

			for (Element entry : mEntries.values()) {
				addNotesAndTraits(entry, false);

				for (Element sense : LiftEntry.getChildElements(entry, LiftTag.SENSE.getTag())) {
					addNotesAndTraits(sense, true);
				}
			}
		}
	}

	/** Adds the note types and trait names and values that are directly within an entry or a sense. */
	private void addNotesAndTraits(Element parent, boolean senseLevel) {
		for (Element note : LiftEntry.getChildElements(parent, LiftTag.NOTE.getTag())) {
			String type = note.getAttribute(ATTR_TYPE);

			if (StringUtils.isNotBlank(type)) {
				mNoteTypes.get(senseLevel).add(type);
			}
		}

		for (Element trait : LiftEntry.getChildElements(parent, LiftTag.TRAIT.getTag())) {
			String name = trait.getAttribute(ATTR_NAME);
			String value = trait.getAttribute(ATTR_VALUE);

			if (StringUtils.isNotBlank(name)) {
				mTraitNames.get(senseLevel).add(name);

				if (StringUtils.isNotBlank(value)) {
					mTraitValues.computeIfAbsent(name, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(value);
				}
			}
		}
	}

	/** Finds the definitions of the custom fields, using the field-definition holder of the header
	 * and the fields used in the entries. */
	private Map<LiftTextKind, List<LiftFieldInfo>> findFieldDefinitions() {
		Map<LiftTextKind, Map<String, LiftFieldInfo>> byLevel = new HashMap<>();

		for (LiftTextKind level : new LiftTextKind[] { LiftTextKind.ENTRY_FIELD, LiftTextKind.SENSE_FIELD,
				LiftTextKind.EXAMPLE_FIELD }) {
			byLevel.put(level, new LinkedHashMap<>());
		}

		Map<String, LiftFieldInfo.Languages> declaredLanguages = new HashMap<>();
		Element header = getFirstChild(mDocument.getDocumentElement(), TAG_HEADER);
		Element fields = (header != null) ? getFirstChild(header, TAG_FIELDS) : null;

		if (fields != null) {
			for (Element field : LiftEntry.getChildElements(fields, LiftTag.FIELD.getTag())) {
				String tag = field.getAttribute(ATTR_TAG);
				Map<String, String> spec = parseFieldSpec(getFieldSpecText(field));
				LiftTextKind level = getLevelFromSpecClass(spec.get(SPEC_CLASS));
				LiftFieldInfo.Languages languages = getLanguagesFromSpec(spec.get(SPEC_WS));

				// The languages are recorded even for non-text or blank-tag definitions, so fields
				// used in entries still get their declared languages.
				declaredLanguages.put(tag, languages);

				if (StringUtils.isNotBlank(tag) && level != null && isTextFieldType(spec.get(SPEC_TYPE))) {
					byLevel.get(level).put(tag, new LiftFieldInfo(tag, level, languages));
				}
			}
		}

		for (Element entry : mEntries.values()) {
			addUsedFields(entry, LiftTextKind.ENTRY_FIELD, byLevel, declaredLanguages);

			for (Element sense : LiftEntry.getChildElements(entry, LiftTag.SENSE.getTag())) {
				addUsedFields(sense, LiftTextKind.SENSE_FIELD, byLevel, declaredLanguages);

				for (Element example : LiftEntry.getChildElements(sense, LiftTag.EXAMPLE.getTag())) {
					addUsedFields(example, LiftTextKind.EXAMPLE_FIELD, byLevel, declaredLanguages);
				}
			}
		}

		Map<LiftTextKind, List<LiftFieldInfo>> result = new HashMap<>();

		for (Map.Entry<LiftTextKind, Map<String, LiftFieldInfo>> levelInfo : byLevel.entrySet()) {
			result.put(levelInfo.getKey(), new ArrayList<>(levelInfo.getValue().values()));
		}

		return result;
	}

	/** Adds the fields that are used directly within an entry, sense or example but do not have
	 * definitions to the definitions for the level. */
	private static void addUsedFields(Element parent, LiftTextKind level,
			Map<LiftTextKind, Map<String, LiftFieldInfo>> byLevel,
			Map<String, LiftFieldInfo.Languages> declaredLanguages) {
		Map<String, LiftFieldInfo> fields = byLevel.get(level);

		for (Element field : LiftEntry.getChildElements(parent, LiftTag.FIELD.getTag())) {
			String type = field.getAttribute(ATTR_TYPE);

			if (StringUtils.isNotBlank(type) && !fields.containsKey(type)) {
				LiftFieldInfo.Languages languages = declaredLanguages.get(type);

				// Used fields with no declaration default to analysis languages.
				fields.put(type, new LiftFieldInfo(type, level, languages != null ? languages : LiftFieldInfo.Languages.ANALYSIS));
			}
		}
	}

	/** Gets the text of the qaa-x-spec definition of a field. */
	private static String getFieldSpecText(Element field) {
		String spec = "";

		for (Element form : LiftEntry.getChildElements(field, LiftTag.FORM.getTag())) {
			if (LANG_FIELD_SPEC.equals(form.getAttribute("lang"))) {
				// If more than one form has the spec language, the last one wins.
				spec = form.getTextContent();
			}
		}

		return spec;
	}

	/** Parses a field definition's qaa-x-spec text into a map of property codes to their values. */
	static Map<String, String> parseFieldSpec(String spec) {
		Map<String, String> spec2 = new HashMap<>();

		for (String value : StringUtils.nullToEmpty(spec).split(";")) {
			int index = value.indexOf('=');

			// index > 0 skips parts that have no "=" or have an empty name. For example,
			// "Class=LexSense; =x; y" gives only Class.
			if (index > 0) {
				spec2.put(value.substring(0, index).trim(), value.substring(index + 1).trim());
			}
		}

		return spec2;
	}

	/** Gets the level of field indicated by the Class property of a field definition's qaa-x-spec. */
	private static LiftTextKind getLevelFromSpecClass(String className) {
		LiftTextKind level = null;

		if ("LexEntry".equals(className)) {
			level = LiftTextKind.ENTRY_FIELD;
		} else if ("LexSense".equals(className)) {
			level = LiftTextKind.SENSE_FIELD;
		} else if ("LexExampleSentence".equals(className)) {
			level = LiftTextKind.EXAMPLE_FIELD;
		}

		return level;
	}

	/** Reports whether a field definition's qaa-x-spec Type is a text type. */
	private static boolean isTextFieldType(String type) {
		return (type != null) && (type.contains("String") || type.contains("Unicode"));
	}

	/** Gets which languages a qaa-x-spec WsSelector value allows. */
	private static LiftFieldInfo.Languages getLanguagesFromSpec(String wsSelector) {
		String selector = StringUtils.nullToEmpty(wsSelector).toLowerCase();
		// Matching is by case-insensitive substring. For example, a selector containing both
		// "vern" and "anal" gives BOTH, and one containing neither gives ANALYSIS.
		boolean vernacular = selector.contains("vern");
		boolean analysis = selector.contains("anal");
		LiftFieldInfo.Languages languages = LiftFieldInfo.Languages.ANALYSIS;

		if (vernacular && analysis) {
			languages = LiftFieldInfo.Languages.BOTH;
		} else if (vernacular) {
			languages = LiftFieldInfo.Languages.VERNACULAR;
		}

		return languages;
	}

	/** Gets the first child element of an element with a given tag name, or null. */
	private static Element getFirstChild(Element parent, String tagName) {
		List<Element> children = LiftEntry.getChildElements(parent, tagName);

		return children.isEmpty() ? null : children.get(0);
	}

	/** Inserts a new entry element into the document, in the file position that was remembered when
	 * the entry was deleted in memory, or at the end of the entries if it wasn't. */
	private void insertEntryElement(String id, Element element) {
		Element root = mDocument.getDocumentElement();
		String anchorId = mRemovedEntryAnchors.remove(id);
		Element anchor = (anchorId != null) ? getEntryOrDeletedElement(anchorId) : null;

		if (anchor != null) {
			root.insertBefore(element, anchor);
			// The newline goes after the new element, so it separates that element from the
			// anchor.
			root.insertBefore(mDocument.createTextNode("\n"), anchor);
		} else {
			List<Element> entries = LiftEntry.getChildElements(root, LiftTag.ENTRY.getTag());

			if (entries.isEmpty()) {
				root.appendChild(element);
			} else {
				// The new entry goes after the last entry element but before any trailing text,
				// such as the indent before the end tag.
				Node nextSibling = entries.get(entries.size() - 1).getNextSibling();

				root.insertBefore(mDocument.createTextNode("\n"), nextSibling);
				root.insertBefore(element, nextSibling);
			}
		}
	}

	/** Finds the key of the indexed entry that follows an entry element in the document, or null if there is none. */
	private String getFollowingEntryId(Element element) {
		String id = null;
		Map<Element, String> keysByElement = getKeysByElement();

		for (Node current = element.getNextSibling(); current != null && id == null; current = current.getNextSibling()) {
			if (current instanceof Element) {
				id = keysByElement.get(current);
			}
		}

		return id;
	}

	/** Removes an element and the indentation whitespace that precedes it. */
	private static void removeWithIndent(Element element) {
		Node previous = element.getPreviousSibling();

		if ((previous != null) && (previous.getNodeType() == Node.TEXT_NODE) && previous.getNodeValue().trim().isEmpty()) {
			previous.getParentNode().removeChild(previous);
		}

		element.getParentNode().removeChild(element);
	}

	/** Orders the main entries, as they are in the document, by rebuilding the entry map. */
	private void orderEntriesAsInDocument() {
		Map<Element, String> keysByElement = new IdentityHashMap<>();

		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			keysByElement.put(entry.getValue(), entry.getKey());
		}

		Map<String, Element> ordered = new LinkedHashMap<>();

		for (Element entry : LiftEntry.getChildElements(mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			String id = keysByElement.get(entry);

			if (id != null) {
				ordered.put(id, entry);
			}
		}

		mEntries.clear();
		mEntries.putAll(ordered);
	}

	/** Maps every indexed entry element, deleted or not, to its id. */
	private Map<Element, String> getKeysByElement() {
		Map<Element, String> keysByElement = new IdentityHashMap<>();

		for (Map.Entry<String, Element> entry : mEntries.entrySet()) {
			keysByElement.put(entry.getValue(), entry.getKey());
		}

		for (Map.Entry<String, Element> entry : mDeletedEntries.entrySet()) {
			keysByElement.put(entry.getValue(), entry.getKey());
		}

		return keysByElement;
	}

	/** Indexes the non-deleted entries of the document by id, falling back to the guid or a synthesized
	 * key, and records a key (null for a deleted entry) for every entry element. */
	private void indexEntries() {
		mEntries.clear();
		mDeletedEntries.clear();

		List<String> keys = new ArrayList<>();
		int index = 0;
		Element root = mDocument.getDocumentElement();

		for (Element entry : LiftEntry.getChildElements(root, LiftTag.ENTRY.getTag())) {
			String key = null;

			// Deleted entries get no key; they keep their place in the file but aren't indexed.
			if (!entry.hasAttribute(ATTR_DATE_DELETED)) {
				key = entry.getAttribute(ATTR_ID);

				if (StringUtils.isBlank(key)) { // entry with no id; fall back to its guid
					key = entry.getAttribute(ATTR_GUID);
				}

				if (StringUtils.isBlank(key)) { // incomplete entry with no id or guid; synthesize a key
					// The index counts every entry element, deleted ones included. For example,
					// the third element gets "entry-2".
					key = "entry-" + index;
				}

				// Duplicate keys get "#" plus the element index. For example, two entries with id
				// "a" at indexes 0 and 3 are keyed "a" and "a#3".
				if (mEntries.containsKey(key)) { // duplicate key; keep the entries separate
					key = key + "#" + index;
				}

				mEntries.put(key, entry);
			}

			// A null key is still added, so keys stay aligned with the entry ranges in the text.
			keys.add(key);
			index++;
		}

		setEntryKeys(keys);
	}

	/** Rebuilds the entry keys from the document's entry elements, after the document was written whole. */
	private void reindexEntryKeys() {
		Map<Element, String> keysByElement = getKeysByElement();
		List<String> keys = new ArrayList<>();

		for (Element entry : LiftEntry.getChildElements(mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			keys.add(keysByElement.get(entry));
		}

		setEntryKeys(keys);
	}

	/** Sets the entry keys and the set of them. */
	private void setEntryKeys(List<String> keys) {
		mEntryKeys.clear();
		mEntryKeys.addAll(keys);
		mEntryKeySet.clear();
		mEntryKeySet.addAll(keys);
	}

	/** Locates the entries in the text, or disables splicing if they don't match the entry keys. */
	private void locateEntries() {
		mEntryRanges = LiftEntryLocator.locateEntries(mText);

		// If the counts differ, text positions can't be matched to keys. With null ranges the next
		// save writes the whole document instead of splicing.
		if (mEntryRanges != null && mEntryRanges.size() != mEntryKeys.size()) {
			mEntryRanges = null;
		}
	}

	/** Builds the file text by splicing the serialized XML of the modified, deleted, and added entries
	 * into their original text positions. */
	private String buildTextWithModifiedEntries(Set<String> modifiedIds, List<String> writtenKeys) throws IOException {
		StringBuilder sb = new StringBuilder(mText.length() + 1024);
		int pos = 0;

		for (int i = 0; i < mEntryKeys.size(); i++) {
			String key = mEntryKeys.get(i);
			int[] range = mEntryRanges.get(i);
			Element element = (key != null) ? getEntryOrDeletedElement(key) : null;

			// The key was in the file, but no element exists for it any more. The entry's text is
			// skipped and its key is not written.
			if (key != null && element == null) { // the entry was deleted in memory
				// Passing pos as the lower bound means the removal never reaches back into text
				// that has already been copied.
				sb.append(mText, pos, getRemovalStart(range[0], pos));
				pos = range[1];
			} else {
				// Unmodified entries are not copied here. Their text is copied unchanged by the
				// next append, or by the final append after the loop.
				if (key != null && modifiedIds.contains(key)) {
					sb.append(mText, pos, range[0]);
					sb.append(serializeNode(element));
					pos = range[1];
				}

				writtenKeys.add(key);
			}
		}

		// Entries added in memory are appended after the last entry, in document order.
		List<String> addedKeys = new ArrayList<>();
		Map<Element, String> keysByElement = getKeysByElement();

		for (Element entry : LiftEntry.getChildElements(mDocument.getDocumentElement(), LiftTag.ENTRY.getTag())) {
			String key = keysByElement.get(entry);

			// An added entry is one that is live in memory but whose key was not in the file as
			// last loaded or saved.
			if (key != null && mEntries.containsKey(key) && !mEntryKeySet.contains(key)) {
				addedKeys.add(key);
			}
		}

		writtenKeys.addAll(addedKeys);

		if (!addedKeys.isEmpty()) {
			boolean hasEntries = !mEntryRanges.isEmpty();
			int insertAt = hasEntries ? mEntryRanges.get(mEntryRanges.size() - 1)[1] : getInsertionPointWithoutEntries();

			// Text before pos has already been copied, so the insertion point can't move back past
			// it. This happens, for example, when the last entry was removed from the text.
			insertAt = Math.max(insertAt, pos);
			sb.append(mText, pos, insertAt);
			pos = insertAt;

			for (String key : addedKeys) {
				// When entries exist, the insertion point is the end of the last entry, so each
				// added entry starts on a new line. Otherwise the insertion point is the start of
				// a line, so each added entry ends its line.
				if (hasEntries) {
					sb.append(mLineSeparator).append(serializeNode(mEntries.get(key)));
				} else {
					sb.append(serializeNode(mEntries.get(key))).append(mLineSeparator);
				}
			}
		}

		sb.append(mText, pos, mText.length());

		return sb.toString();
	}

	/** Gets the offset at which to remove a deleted entry, including its indentation whitespace and the
	 * line break between it and the preceding entry. */
	private int getRemovalStart(int entryStart, int min) {
		int start = entryStart;

		// Stops at min, so indentation that has already been copied is left in place.
		while (start > min && isIndentChar(mText.charAt(start - 1))) {
			start--;
		}

		// This takes out the line break before the entry as well. For example, removing "\n
		// <entry…>" leaves the previous entry followed directly by whatever followed the removed
		// one.
		if (start > min && mText.startsWith(mLineSeparator, start - mLineSeparator.length())) {
			start -= mLineSeparator.length();
		}

		return Math.max(start, min);
	}

	/** Gets an insertion point for the entries of a document that has none, which is just before the
	 * end tag of the root element, moving back over the indentation of the end tag if it is on a line
	 * of its own. */
	private int getInsertionPointWithoutEntries() {
		int endTagStart = getRootEndTagStart();
		int start = endTagStart;

		while (start > 0 && isIndentChar(mText.charAt(start - 1))) {
			start--;
		}

		// If the end tag is on its own line, entries go in at the start of that line. Otherwise
		// they go directly before "</".
		boolean isOwnLine = (start > 0) && (mText.charAt(start - 1) == '\n');

		return isOwnLine ? start : endTagStart;
	}

	private static boolean isIndentChar(char c) {
		return c == ' ' || c == '\t';
	}

	/** Finds the start of the end tag of the root element, or -1. */
	private int getRootEndTagStart() {
		// This finds the last occurrence of "</" plus the root name, or -1 if there is none. For
		// example, it finds "</lift".
		return mText.lastIndexOf("</" + mDocument.getDocumentElement().getNodeName());
	}

	/** Serializes the whole document to text, for use when the entries can't be spliced. */
	private String buildTextFromDocument() throws IOException {
		return XML_DECLARATION + mLineSeparator + serializeNode(mDocument) + mLineSeparator;
	}

	/** Serializes a node to XML text, without indentation, using the file's line separator. */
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

		// Line breaks are normalized first, so converting to the file's separator cannot turn
		// "\r\n" into "\r\r\n".
		String result = new String(output.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");

		result = unescapeSupplementaryCharacters(result);

		if (!mLineSeparator.equals("\n")) {
			result = result.replace("\n", mLineSeparator);
		}

		return result;
	}

	/**
	 * Replaces character references in the serialized XML that encode characters beyond the BMP with
	 * those characters. Comments and CDATA sections are left untouched.
	 *
	 * @param xml The serialized XML text.
	 */
	static String unescapeSupplementaryCharacters(String xml) {
		StringBuilder sb = new StringBuilder(xml.length());
		Matcher matcher = SUPPLEMENTARY_REF_PATTERN.matcher(xml);
		int pos = 0;

		while (matcher.find()) {
			String decimal = matcher.group(1);
			String hex = matcher.group(2);

			// A comment or CDATA match is skipped without moving pos, so the following append
			// copies it unchanged. References inside it are never replaced.
			if (decimal == null && hex == null) { // a comment or CDATA section; copied as-is
				continue;
			}

			int codePoint = (decimal != null) ? parseCodePoint(decimal, 10) : parseCodePoint(hex, 16);

			// Only code points above U+FFFF are replaced. For example, "&#128512;" and "&#x1F600;"
			// both become U+1F600. BMP references stay as they are, and a bad value (-1) is kept.
			if (Character.isSupplementaryCodePoint(codePoint)) {
				sb.append(xml, pos, matcher.start());
				sb.appendCodePoint(codePoint);
				pos = matcher.end();
			}
		}

		sb.append(xml, pos, xml.length());

		return sb.toString();
	}

	/** Parses a character reference value, returning -1 if the value is bad. */
	private static int parseCodePoint(String digits, int radix) {
		int codePoint;

		try {
			codePoint = Integer.parseInt(digits, radix);
		} catch (NumberFormatException e) {
			codePoint = -1;
		}

		return codePoint;
	}

	/**
	 * The BOM is written back only if the loaded file had one.
	 */
	private byte[] encode(String text) {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		byte[] bytes = content;

		if (mHasBom) {
			bytes = new byte[UTF8_BOM.length + content.length];
			System.arraycopy(UTF8_BOM, 0, bytes, 0, UTF8_BOM.length);
			System.arraycopy(content, 0, bytes, UTF8_BOM.length, content.length);
		}

		return bytes;
	}

	/** Replaces the contents of a file with an already-written temp file, retrying if the target is
	 * busy, and finally falling back to a plain (non-atomic) copy. */
	private static void replaceFile(Path temp, Path target) throws IOException {
		boolean moved = false;

		for (int attempt = 0; !moved && attempt < MOVE_ATTEMPTS; attempt++) {
			try {
				try {
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) { // fall back to a non-atomic move
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				}

				moved = true;
			} catch (FileSystemException e) { // the file is busy/locked; wait and retry
				pause();
			}
		}

		if (!moved) {
			// This copy is not atomic. If it fails, the exception propagates and save keeps the
			// temp file.
			Files.copy(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void pause() {
		try {
			Thread.sleep(MOVE_RETRY_DELAY_MS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so callers can still see the interrupt. The retry
			// loop continues.
			Thread.currentThread().interrupt();
		}
	}

	private static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		factory.setNamespaceAware(false);
		factory.setExpandEntityReferences(false);
		// Secure processing limits entity expansion and other resource use during parsing.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// External DTDs are not fetched, so parsing never needs network or file access beyond the
		// LIFT file itself.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		return factory;
	}

	private static boolean startsWithBom(byte[] bytes) {
		// The length is checked first, so files shorter than three bytes don't cause an
		// out-of-bounds read.
		return (bytes.length >= UTF8_BOM.length) && (bytes[0] == UTF8_BOM[0]) && (bytes[1] == UTF8_BOM[1])
				&& (bytes[2] == UTF8_BOM[2]);
	}

	/**
	 * This gives the SHA-256 hash as 64 lowercase hex characters. It is used only to compare file
	 * contents for equality.
	 */
	private static String computeChecksum(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			for (byte b : digest.digest(bytes)) {
				sb.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		return sb.toString();
	}
}
