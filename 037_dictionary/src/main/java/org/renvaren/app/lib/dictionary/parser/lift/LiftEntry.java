/*
 * Wraps one LIFT entry element of a DOM document and reads and edits its lexical content in place.
 * Text is reached through a LiftTextPath: findContainer resolves the path to the element that
 * holds language-tagged form or gloss children, and that container is then narrowed to the
 * matching form and its text child. Editing methods build elements with createElement and place
 * them with insertAfter, which copies the neighbouring indentation, and they delete them with
 * removeElement, which also drops that indentation. Every successful edit calls touch, so the
 * entry's dateModified attribute records the last change. Nested items are always found again by
 * position on each call, so no state is held except the wrapped element and its id.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A reference to a single LIFT entry node in the document's DOM tree.
 *
 * <p>
 * The data-access methods ({@code getX}) return plain values extracted from the
 * node tree. The editing methods ({@code setX}/{@code add}/{@code remove})
 * mutate the DOM directly.
 * </p>
 *
 * <p>
 * Senses, examples, variants, pictures, and relations are addressed by their
 * position within this entry; positional indexes may change after a structural
 * edit (add/remove/move).
 * </p>
 */
public class LiftEntry {
	private static final String ATTR_DATE_MODIFIED = "dateModified";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_ORDER = "order";
	private static final String ATTR_VALUE = "value";

	/** Direct child tags of {@code <entry>} that this tool knows how to render/edit. */
	private static final List<String> ENTRY_EDITED_TAGS = Arrays.asList(
			LiftTag.LEXICAL_UNIT.getTag(), LiftTag.CITATION.getTag(), LiftTag.PRONUNCIATION.getTag(),
			LiftTag.VARIANT.getTag(), LiftTag.SENSE.getTag(), LiftTag.RELATION.getTag(),
			LiftTag.FIELD.getTag(), LiftTag.NOTE.getTag(), LiftTag.TRAIT.getTag());

	/** Direct child tags of {@code <sense>} that this tool knows how to render/edit. */
	private static final List<String> SENSE_EDITED_TAGS = Arrays.asList(
			LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(), LiftTag.DEFINITION.getTag(),
			LiftTag.REVERSAL.getTag(), LiftTag.RELATION.getTag(), LiftTag.EXAMPLE.getTag(),
			LiftTag.ILLUSTRATION.getTag(), LiftTag.FIELD.getTag(), LiftTag.NOTE.getTag(), LiftTag.TRAIT.getTag());

	/** Direct child tags of {@code <example>} that this tool knows how to render/edit. */
	private static final List<String> EXAMPLE_EDITED_TAGS = Arrays.asList(
			LiftTag.FORM.getTag(), LiftTag.TRANSLATION.getTag(), LiftTag.FIELD.getTag());

	/** Entry-level lexical elements, in child-element order. */
	private static final List<String> ENTRY_HEAD_TAGS = Arrays.asList(LiftTag.LEXICAL_UNIT.getTag(),
			LiftTag.CITATION.getTag(), LiftTag.PRONUNCIATION.getTag(), LiftTag.VARIANT.getTag());

	/** Sense-level elements that precede example/illustration, in LIFT order. */
	private static final List<String> SENSE_HEAD_TAGS = Arrays.asList(LiftTag.GRAMMATICAL_INFO.getTag(),
			LiftTag.GLOSS.getTag(), LiftTag.DEFINITION.getTag(), LiftTag.REVERSAL.getTag());

	/** Sense children that precede example, in LIFT order. */
	private static final List<String> SENSE_BEFORE_EXAMPLE_TAGS = Arrays.asList(
			LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(), LiftTag.DEFINITION.getTag(),
			LiftTag.RELATION.getTag(), LiftTag.NOTE.getTag());

	/** Sense children that precede illustration, in LIFT order. */
	private static final List<String> SENSE_BEFORE_PICTURE_TAGS = Arrays.asList(
			LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(), LiftTag.DEFINITION.getTag(),
			LiftTag.RELATION.getTag(), LiftTag.NOTE.getTag(), LiftTag.EXAMPLE.getTag(),
			LiftTag.REVERSAL.getTag(), LiftTag.ILLUSTRATION.getTag());

	/**
	 * Structural relation types this tool never lists, edits, or removes, so
	 * they are left untouched even within an otherwise-edited entry.
	 */
	private static final List<String> STRUCTURAL_RELATION_TYPES = Arrays.asList("subentry", "_component-lexeme");

	private static final String ATTR_HREF = "href";
	private static final String ATTR_REF = "ref";
	private static final String ATTR_NAME = "name";

	/**
	 * Id given by the caller; paths built by getSummary and createPath use it, and it is never
	 * read from or written to the element.
	 */
	private final String mId;
	/**
	 * The wrapped entry element; every read and edit goes through it, and new nodes come from its
	 * owner document.
	 */
	private final Element mElement;

	LiftEntry(String id, Element element) {
		mId = id;
		mElement = element;
	}

	public String getId() {
		return mId;
	}

	Element getElement() {
		return mElement;
	}

	/**
	 * Empty when the entry has no order attribute, because DOM getAttribute returns "" for an
	 * absent attribute.
	 */
	public String getHomonymOrder() {
		return mElement.getAttribute(ATTR_ORDER);
	}

	public String getDateModified() {
		return mElement.getAttribute(ATTR_DATE_MODIFIED);
	}

	/**
	 * Senses are counted fresh on each call, so the count reflects any structural edit made
	 * before.
	 */
	public int getSenseCount() {
		return getChildElements(mElement, LiftTag.SENSE.getTag()).size();
	}

	/**
	 * An out-of-range sense index yields 0 rather than an error, because getSenseElement returns
	 * null for it.
	 */
	public int getExampleCount(int senseIndex) {
		Element sense = getSenseElement(senseIndex);
		return sense != null ? getChildElements(sense, LiftTag.EXAMPLE.getTag()).size() : 0;
	}

	/**
	 * Reads the value attribute of the sense's first grammatical-info child; a missing sense or
	 * element leaves the result as "".
	 */
	public String getPartOfSpeech(int senseIndex) {
		String result = "";
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			Element info = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
			if (info != null) {
				result = info.getAttribute(ATTR_VALUE);
			}
		}

		return result;
	}

	/** Languages present for the given kind of text. */
	public List<String> getLanguages(LiftTextKind kind, int senseIndex, int exampleIndex) {
		return getLanguages(kind, senseIndex, exampleIndex, null);
	}

	/** Languages present for the given kind of text; pass the field/note type for {@code *_FIELD}/{@code *_NOTE} kinds. */
	public List<String> getLanguages(LiftTextKind kind, int senseIndex, int exampleIndex, String fieldType) {
		// Languages are listed in document order without duplicates, and forms whose lang is blank
		// are skipped.
		List<String> result = new ArrayList<>();
		// The language is passed as "" because only the container is needed here, not one
		// particular form.
		LiftTextPath path = createPath(kind, senseIndex, exampleIndex, fieldType, "");
		Element container = findContainer(path, false);
		if (container != null) {
			String formTag = getFormTag(kind);
			for (Element form : getChildElements(container, formTag)) {
				String lang = form.getAttribute("lang");
				if (StringUtils.isNotBlank(lang) && !result.contains(lang)) {
					result.add(lang);
				}
			}
		}

		return result;
	}

	/** Plain text of the addressed element's first {@code <text>} child, or empty. */
	public String getText(LiftTextPath path) {
		Element text = findTextElement(path);
		// getTextContent joins the character data of any span descendants too, so formatted text
		// comes back as plain text.
		return text != null ? text.getTextContent() : "";
	}

	/**
	 * True if the addressed element's {@code <text>} child contains child
	 * elements besides character data -- e.g. {@code <span>} run-formatting.
	 */
	public boolean hasFormatting(LiftTextPath path) {
		Element text = findTextElement(path);
		// A null tag matches any child element, so the presence of any element inside text counts
		// as formatting.
		return text != null && getFirstChildElement(text, null) != null;
	}

	/**
	 * Sets the plain text at {@code path}, creating missing containers
	 * (citation, pronunciation, definition, reversal, translation, field, note)
	 * as needed. Blank text removes the form (and an emptied
	 * citation/pronunciation/definition/etc. container). Stamps
	 * {@code dateModified} only when a real change is made.
	 */
	public boolean setText(LiftTextPath path, String text) {
		boolean changed = false;
		// Null becomes "" and characters invalid in XML are stripped before the comparison, so
		// that input differing only in those characters is not counted as a change.
		String newText = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(text));
		String oldText = getText(path);
		// Blank old and new values are treated as equal, so replacing "" with "  " neither creates
		// nor removes anything and leaves dateModified alone.
		boolean isSame = oldText.equals(newText) || (StringUtils.isBlank(oldText) && StringUtils.isBlank(newText));
		if (!isSame) {
			if (StringUtils.isBlank(newText)) {
				changed = removeText(path);
			} else {
				// Can still be null when the path's sense, example or variant does not exist,
				// since findContainer never creates those; the call then returns false.
				Element textElement = getOrCreateTextElement(path);
				if (textElement != null) {
					// Replaces every child of text, so any span formatting is lost once the text
					// is set.
					replaceContent(textElement, newText);
					changed = true;
				}
			}
			if (changed) {
				touch();
			}
		}

		return changed;
	}

	/** Sets the part of speech, creating/updating/removing the {@code <grammatical-info>} element. */
	public boolean setPartOfSpeech(int senseIndex, String value) {
		boolean changed = false;
		Element sense = getSenseElement(senseIndex);
		// The value is trimmed, so "  noun " is stored as "noun", and a value of only spaces
		// removes the element.
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(value).trim());
		// A missing sense or an unchanged value skips the edit, so dateModified is not stamped.
		if (sense != null && !newValue.equals(getPartOfSpeech(senseIndex))) {
			Element info = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
			// Only reached when the old value was non-empty, so info exists here; removeElement
			// would also tolerate null.
			if (newValue.isEmpty()) {
				removeElement(info);
			} else {
				if (info == null) {
					info = createElement(LiftTag.GRAMMATICAL_INFO.getTag());
					// A null reference makes insertAfter put grammatical-info first among the
					// sense's child elements.
					insertAfter(sense, info, null);
				}
				info.setAttribute(ATTR_VALUE, newValue);
			}

			touch();
			changed = true;
		}

		return changed;
	}

	/** Appends a new blank sense and returns its index. */
	public int addSense() {
		Element sense = createElement(LiftTag.SENSE.getTag());
		// Each new sense gets a random UUID id, which getSenseIds then offers as a relation
		// target.
		sense.setAttribute(ATTR_ID, UUID.randomUUID().toString());
		// The new sense goes after the last existing sense; with none it goes after the last head
		// element, and with neither it becomes the first child.
		Element ref = getLastChildElement(mElement, LiftTag.SENSE.getTag());
		if (ref == null) {
			ref = getLastChildElement(mElement, ENTRY_HEAD_TAGS);
		}

		insertAfter(mElement, sense, ref);
		touch();
		// The new sense was placed after the last sense, so its index is the new count minus one;
		// with two senses already it returns 2.
		return getSenseCount() - 1;
	}

	public boolean removeSense(int senseIndex) {
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			removeElement(sense);
			touch();
		}

		return sense != null;
	}

	/** Reorders {@code <sense>} elements by swapping their positions. */
	public boolean moveSense(int senseIndex, int direction) {
		Element sense = getSenseElement(senseIndex);
		// direction is added to the index, so -1 swaps with the previous sense and +1 with the
		// next; an out-of-range neighbour makes the move fail.
		Element other = getSenseElement(senseIndex + direction);
		// direction 0 is rejected because swapping an element with itself would break the
		// placeholder sequence in swapElements.
		boolean moved = sense != null && other != null && direction != 0;
		if (moved) {
			swapElements(mElement, sense, other);
			touch();
		}

		return moved;
	}

	/** Reorders {@code <example>} elements within a sense, by swapping their positions. */
	public boolean moveExample(int senseIndex, int exampleIndex, int direction) {
		Element sense = getSenseElement(senseIndex);
		Element example = getExampleElement(senseIndex, exampleIndex);
		Element other = getExampleElement(senseIndex, exampleIndex + direction);
		boolean moved = example != null && other != null && direction != 0;
		if (moved) {
			swapElements(sense, example, other);
			touch();
		}

		return moved;
	}

	/**
	 * Swaps two children of the same parent through an empty text placeholder, which works whether
	 * or not they are adjacent. For children [A, B]: A is replaced by P giving [P, B]; B is
	 * replaced by A, which moves A, giving [P, A]; P is replaced by B giving [B, A]. Whitespace
	 * nodes around them stay where they were.
	 */
	private static void swapElements(Element parent, Element first, Element second) {
		Node placeholder = parent.getOwnerDocument().createTextNode("");
		parent.replaceChild(placeholder, first);
		parent.replaceChild(first, second);
		parent.replaceChild(second, placeholder);
	}

	/** Appends a new blank example to a sense and returns its index (-1 if the sense doesn't exist). */
	public int addExample(int senseIndex) {
		int result = -1;
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			Element example = createElement(LiftTag.EXAMPLE.getTag());
			// The new example follows the last existing example; with none it follows the last
			// sense child that LIFT orders before examples, or becomes the first child.
			Element ref = getLastChildElement(sense, LiftTag.EXAMPLE.getTag());
			if (ref == null) {
				ref = getLastChildElement(sense, SENSE_BEFORE_EXAMPLE_TAGS);
			}

			insertAfter(sense, example, ref);
			touch();
			result = getExampleCount(senseIndex) - 1;
		}

		return result;
	}

	public boolean removeExample(int senseIndex, int exampleIndex) {
		Element example = getExampleElement(senseIndex, exampleIndex);
		if (example != null) {
			removeElement(example);
			touch();
		}

		return example != null;
	}

	public int getVariantCount() {
		return getChildElements(mElement, LiftTag.VARIANT.getTag()).size();
	}

	/** Appends a new variant (form/spelling added via {@link #setText}) and returns its index. */
	public int addVariant() {
		Element variant = createElement(LiftTag.VARIANT.getTag());
		// Inserted after the last of lexical-unit, citation, pronunciation or variant in document
		// order, or as the first child when the entry has none.
		insertAfter(mElement, variant, getLastChildElement(mElement, ENTRY_HEAD_TAGS));
		touch();
		return getVariantCount() - 1;
	}

	public boolean removeVariant(int variantIndex) {
		Element variant = getChildElement(mElement, LiftTag.VARIANT.getTag(), variantIndex);
		if (variant != null) {
			removeElement(variant);
			touch();
		}

		return variant != null;
	}

	/** The pronunciation audio href, or empty when there is no pronunciation media file. */
	public String getPronunciationAudio() {
		Element media = getPronunciationMedia();
		// Only the first media element found under any pronunciation is read.
		return media != null ? media.getAttribute(ATTR_HREF) : "";
	}

	/** Sets the pronunciation media filename, creating the pronunciation element as needed. */
	public boolean setPronunciationAudio(String filename) {
		boolean changed = false;
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(filename).trim());
		// When the new value is empty this comparison fails unless a media file exists, so media
		// is never null in the removal branch below.
		if (!newValue.equals(getPronunciationAudio())) {
			Element media = getPronunciationMedia();
			if (newValue.isEmpty()) {
				Element pronunciation = (Element) media.getParentNode();
				removeElement(media);
				// A pronunciation left with no child elements is removed with its media, but one
				// that still holds forms is kept.
				if (getFirstChildElement(pronunciation, null) == null) {
					removeElement(pronunciation);
				}
			} else {
				if (media == null) {
					// Media is added to the first pronunciation, created when needed, and placed
					// after its last child element.
					Element pronunciation = getFirstChildElement(mElement, LiftTag.PRONUNCIATION.getTag());
					if (pronunciation == null) {
						pronunciation = createPronunciationElement();
					}

					media = createElement(LiftTag.MEDIA.getTag());
					// The cast picks the single-tag overload; null means any tag, so the media
					// goes after whatever element comes last, or first when the pronunciation is
					// empty.
					insertAfter(pronunciation, media, getLastChildElement(pronunciation, (String) null));
				}

				media.setAttribute(ATTR_HREF, newValue);
			}

			touch();
			changed = true;
		}

		return changed;
	}

	/**
	 * A new pronunciation follows the last lexical-unit or citation, or becomes the entry's first
	 * child when neither exists.
	 */
	private Element createPronunciationElement() {
		Element pronunciation = createElement(LiftTag.PRONUNCIATION.getTag());
		Element ref = getLastChildElement(mElement,
				Arrays.asList(LiftTag.LEXICAL_UNIT.getTag(), LiftTag.CITATION.getTag()));
		insertAfter(mElement, pronunciation, ref);
		return pronunciation;
	}

	/**
	 * Scans the pronunciations in order and stops at the first one that holds a media child; null
	 * if none do.
	 */
	private Element getPronunciationMedia() {
		Element result = null;
		for (Element pronunciation : getChildElements(mElement, LiftTag.PRONUNCIATION.getTag())) {
			result = getFirstChildElement(pronunciation, LiftTag.MEDIA.getTag());
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the href of each illustration in document order, with "" for one that lacks the
	 * attribute; the list index is the pictureIndex used by removePicture.
	 */
	public List<String> getPictures(int senseIndex) {
		List<String> result = new ArrayList<>();
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			for (Element illustration : getChildElements(sense, LiftTag.ILLUSTRATION.getTag())) {
				result.add(illustration.getAttribute(ATTR_HREF));
			}
		}

		return result;
	}

	public boolean addPicture(int senseIndex, String filename) {
		Element sense = getSenseElement(senseIndex);
		// A blank filename or a missing sense adds nothing and leaves dateModified unchanged.
		boolean added = sense != null && StringUtils.isNotBlank(filename);
		if (added) {
			Element illustration = createElement(LiftTag.ILLUSTRATION.getTag());
			illustration.setAttribute(ATTR_HREF, StringUtils.removeInvalidXmlChars(filename.trim()));
			// The list includes illustration, so a new picture normally goes after the existing
			// ones.
			insertAfter(sense, illustration, getLastChildElement(sense, SENSE_BEFORE_PICTURE_TAGS));
			touch();
		}

		return added;
	}

	public boolean removePicture(int senseIndex, int pictureIndex) {
		Element sense = getSenseElement(senseIndex);
		Element illustration = sense != null
				? getChildElement(sense, LiftTag.ILLUSTRATION.getTag(), pictureIndex) : null;
		if (illustration != null) {
			removeElement(illustration);
			touch();
		}

		return illustration != null;
	}

	/**
	 * The editable (non-structural) relations on an entry ({@code senseIndex}
	 * -1) or on one of its senses -- "subentry"/"_component-lexeme" relations
	 * are excluded everywhere (see {@link #STRUCTURAL_RELATION_TYPES}).
	 */
	public List<LiftRelation> getRelations(int senseIndex) {
		List<LiftRelation> result = new ArrayList<>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			for (Element relation : getEditableRelations(parent)) {
				result.add(new LiftRelation(relation.getAttribute(ATTR_TYPE), relation.getAttribute(ATTR_REF)));
			}
		}

		return result;
	}

	public boolean addRelation(int senseIndex, String type, String ref) {
		Element parent = getEntryOrSenseElement(senseIndex);
		boolean added = parent != null && StringUtils.isNotBlank(type);
		if (added) {
			Element relation = createElement(LiftTag.RELATION.getTag());
			relation.setAttribute(ATTR_TYPE, StringUtils.removeInvalidXmlChars(type.trim()));
			// A null ref is stored as an empty ref attribute rather than refusing the relation.
			relation.setAttribute(ATTR_REF, StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(ref).trim()));
			// Placement order: after the last relation; for an entry with no relations, after its
			// last sense; otherwise after the last head element of the entry or sense.
			Element ref2 = getLastChildElement(parent, LiftTag.RELATION.getTag());
			if (ref2 == null) {
				ref2 = senseIndex < 0 ? getLastChildElement(parent, LiftTag.SENSE.getTag()) : null;
			}

			if (ref2 == null) {
				ref2 = getLastChildElement(parent, senseIndex < 0 ? ENTRY_HEAD_TAGS : SENSE_HEAD_TAGS);
			}

			insertAfter(parent, relation, ref2);
			touch();
		}

		return added;
	}

	/** Edits the n-th editable relation in place (same index as {@link #getRelations}). */
	public boolean setRelation(int senseIndex, int relationIndex, String type, String ref) {
		boolean changed = false;
		Element parent = getEntryOrSenseElement(senseIndex);
		// Indexes count only editable relations, so index 0 here is the first relation returned by
		// getRelations, skipping any structural ones before it.
		List<Element> relations = parent != null ? getEditableRelations(parent) : new ArrayList<>();
		String newType = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(type).trim());
		String newRef = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(ref).trim());
		// An empty type is refused, so this method cannot clear a relation's type; use
		// removeRelation instead.
		if (relationIndex >= 0 && relationIndex < relations.size() && !newType.isEmpty()) {
			Element relation = relations.get(relationIndex);
			// Both attributes are rewritten only when either differs, so an unchanged call does
			// not stamp dateModified.
			if (!newType.equals(relation.getAttribute(ATTR_TYPE))
					|| !newRef.equals(relation.getAttribute(ATTR_REF))) {
				relation.setAttribute(ATTR_TYPE, newType);
				relation.setAttribute(ATTR_REF, newRef);
				touch();
				changed = true;
			}
		}

		return changed;
	}

	public boolean removeRelation(int senseIndex, int relationIndex) {
		Element parent = getEntryOrSenseElement(senseIndex);
		List<Element> relations = parent != null ? getEditableRelations(parent) : new ArrayList<>();
		boolean removed = relationIndex >= 0 && relationIndex < relations.size();
		if (removed) {
			removeElement(relations.get(relationIndex));
			touch();
		}

		return removed;
	}

	/** Index of the editable relation matching type + ref (case-insensitive type), or -1. */
	public int findRelation(int senseIndex, String type, String ref) {
		int result = -1;
		List<LiftRelation> relations = getRelations(senseIndex);
		// The loop stops at the first match. Type is compared ignoring case and ref exactly, so a
		// null type or ref never matches and yields -1.
		for (int i = 0; i < relations.size() && result < 0; i++) {
			LiftRelation relation = relations.get(i);
			if (relation.getType().equalsIgnoreCase(type) && relation.getRef().equals(ref)) {
				result = i;
			}
		}

		return result;
	}

	/** The {@code id}s of this entry's senses -- candidate targets for a relation ref. */
	public List<String> getSenseIds() {
		List<String> result = new ArrayList<>();
		// A sense without an id attribute contributes "" to the list.
		for (Element sense : getChildElements(mElement, LiftTag.SENSE.getTag())) {
			result.add(sense.getAttribute(ATTR_ID));
		}

		return result;
	}

	static boolean isStructuralRelationType(String type) {
		// Lower-casing makes the check case-insensitive, so "Subentry" is treated as structural as
		// well; a null type counts as "".
		return STRUCTURAL_RELATION_TYPES.contains(StringUtils.nullToEmpty(type).toLowerCase());
	}

	/**
	 * Any negative index selects the entry itself, not only -1; a non-negative index out of range
	 * gives null.
	 */
	private Element getEntryOrSenseElement(int senseIndex) {
		return senseIndex < 0 ? mElement : getSenseElement(senseIndex);
	}

	/** The direct {@code <relation>} children of {@code parent} that this tool edits (not structural). */
	private static List<Element> getEditableRelations(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Element relation : getChildElements(parent, LiftTag.RELATION.getTag())) {
			if (!isStructuralRelationType(relation.getAttribute(ATTR_TYPE))) {
				result.add(relation);
			}
		}

		return result;
	}

	/** Distinct note types present on the entry ({@code senseIndex} -1) or on one of its senses. */
	public List<String> getNoteTypes(int senseIndex) {
		List<String> result = new ArrayList<>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			// A note without a type attribute contributes "" once, and that value addresses it in
			// removeNote and in note paths.
			for (Element note : getChildElements(parent, LiftTag.NOTE.getTag())) {
				String type = note.getAttribute(ATTR_TYPE);
				if (!result.contains(type)) {
					result.add(type);
				}
			}
		}

		return result;
	}

	public boolean removeNote(int senseIndex, String noteType) {
		Element parent = getEntryOrSenseElement(senseIndex);
		// Only the first note with the matching type is removed; further notes of that type stay.
		Element note = parent != null ? getTypedElement(parent, LiftTag.NOTE.getTag(), noteType) : null;
		if (note != null) {
			removeElement(note);
			touch();
		}

		return note != null;
	}

	public List<LiftTrait> getTraits(int senseIndex) {
		List<LiftTrait> result = new ArrayList<>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			for (Element trait : getChildElements(parent, LiftTag.TRAIT.getTag())) {
				// Absent name or value attributes come back as "".
				result.add(new LiftTrait(trait.getAttribute(ATTR_NAME), trait.getAttribute(ATTR_VALUE)));
			}
		}

		return result;
	}

	public boolean addTrait(int senseIndex, String name, String value) {
		Element parent = getEntryOrSenseElement(senseIndex);
		// Both name and value must be non-blank, so a trait is never created with an empty value.
		boolean added = parent != null && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value);
		if (added) {
			Element trait = createElement(LiftTag.TRAIT.getTag());
			trait.setAttribute(ATTR_NAME, StringUtils.removeInvalidXmlChars(name.trim()));
			trait.setAttribute(ATTR_VALUE, StringUtils.removeInvalidXmlChars(value.trim()));
			Element ref = getLastChildElement(parent, LiftTag.TRAIT.getTag());
			if (ref == null) {
				// A first trait on an entry follows the head elements; on a sense it follows the
				// last of the tags listed as preceding illustration, which include illustration.
				ref = getLastChildElement(parent,
						senseIndex < 0 ? ENTRY_HEAD_TAGS : SENSE_BEFORE_PICTURE_TAGS);
			}

			insertAfter(parent, trait, ref);
			touch();
		}

		return added;
	}

	public boolean setTraitValue(int senseIndex, int traitIndex, String value) {
		boolean changed = false;
		Element parent = getEntryOrSenseElement(senseIndex);
		// traitIndex counts every trait child, matching the order of getTraits.
		Element trait = parent != null
				? getChildElement(parent, LiftTag.TRAIT.getTag(), traitIndex) : null;
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(value).trim());
		if (trait != null && !newValue.equals(trait.getAttribute(ATTR_VALUE))) {
			// Setting an empty value removes the trait, which shifts the indexes of later traits
			// down by one.
			if (newValue.isEmpty()) {
				removeElement(trait);
			} else {
				trait.setAttribute(ATTR_VALUE, newValue);
			}

			touch();
			changed = true;
		}

		return changed;
	}

	public boolean removeTrait(int senseIndex, int traitIndex) {
		Element parent = getEntryOrSenseElement(senseIndex);
		Element trait = parent != null
				? getChildElement(parent, LiftTag.TRAIT.getTag(), traitIndex) : null;
		if (trait != null) {
			removeElement(trait);
			touch();
		}

		return trait != null;
	}

	/** The full character data of the entry subtree. */
	public String getAllText() {
		// Includes the character data of every descendant, whitespace between elements included.
		return mElement.getTextContent();
	}

	/**
	 * Counts of direct child element tags of this entry (plus any sense/example
	 * under it) that this tool neither renders nor edits.
	 */
	public Map<String, Integer> getOtherElementCounts() {
		// Counts are merged by tag name across the three levels, so an unknown tag under the entry
		// and under a sense add up into one total; LinkedHashMap keeps the order in which tags
		// were first seen.
		Map<String, Integer> result = new LinkedHashMap<>();
		addOtherElements(mElement, ENTRY_EDITED_TAGS, result);
		for (Element sense : getChildElements(mElement, LiftTag.SENSE.getTag())) {
			addOtherElements(sense, SENSE_EDITED_TAGS, result);
			for (Element example : getChildElements(sense, LiftTag.EXAMPLE.getTag())) {
				addOtherElements(example, EXAMPLE_EDITED_TAGS, result);
			}
		}

		return result;
	}

	private static void addOtherElements(Element parent, List<String> editedTags, Map<String, Integer> counts) {
		// A null tag lists every child element, so each unknown child is counted once.
		for (Element child : getChildElements(parent, null)) {
			String tag = child.getNodeName();
			if (!editedTags.contains(tag)) {
				counts.merge(tag, 1, Integer::sum);
			}
		}
	}

	/** A display summary for this entry, using the given headword and gloss languages when available. */
	public LiftEntrySummary getSummary(String headwordLang, String glossLang) {
		// Headword fallback: citation in the requested language, then lexical unit in that
		// language, then the first non-blank citation in any language, then the first non-blank
		// lexical unit.
		String headword = getText(LiftTextPath.forEntry(mId, LiftTextKind.CITATION, headwordLang));
		if (StringUtils.isBlank(headword)) {
			headword = getText(LiftTextPath.forEntry(mId, LiftTextKind.LEXICAL_UNIT, headwordLang));
		}

		if (StringUtils.isBlank(headword)) {
			headword = getFirstText(LiftTextKind.CITATION);
		}

		if (StringUtils.isBlank(headword)) {
			headword = getFirstText(LiftTextKind.LEXICAL_UNIT);
		}

		String gloss = "";
		// With no senses, the gloss stays "" and getPartOfSpeech(0) also returns "".
		if (getSenseCount() > 0) {
			// Gloss fallback uses only the first sense: gloss in the requested language, then any
			// non-blank gloss, then any non-blank definition.
			gloss = getText(LiftTextPath.forSense(mId, LiftTextKind.GLOSS, 0, glossLang));
			if (StringUtils.isBlank(gloss)) {
				gloss = getFirstText(LiftTextKind.GLOSS);
			}

			if (StringUtils.isBlank(gloss)) {
				gloss = getFirstText(LiftTextKind.DEFINITION);
			}
		}

		return new LiftEntrySummary(mId, headword, getHomonymOrder(), gloss, getPartOfSpeech(0));
	}

	private String getFirstText(LiftTextKind kind) {
		String result = "";
		// Indexes 0 and -1 point at the first sense with no example; languages are tried in
		// document order and the first non-blank text wins.
		for (String lang : getLanguages(kind, 0, -1)) {
			result = getText(createPath(kind, 0, -1, null, lang));
			if (StringUtils.isNotBlank(result)) {
				break;
			}
		}

		return result;
	}

	/**
	 * Chooses the LiftTextPath factory for the kind; checks run top to bottom, so field and note
	 * kinds are settled before the level checks.
	 */
	private LiftTextPath createPath(LiftTextKind kind, int senseIndex, int exampleIndex, String fieldType, String lang) {
		LiftTextPath result;
		if (kind.isField()) {
			result = LiftTextPath.forField(mId, kind, senseIndex, exampleIndex, fieldType, lang);
		} else if (kind.isNote()) {
			result = LiftTextPath.forNote(mId, kind, senseIndex, fieldType, lang);
		} else if (kind == LiftTextKind.VARIANT) {
			// For variants the exampleIndex argument is passed on as the variant index.
			result = LiftTextPath.forVariant(mId, exampleIndex, lang);
		} else if (kind.isEntryLevel()) {
			result = LiftTextPath.forEntry(mId, kind, lang);
		} else if (kind.isExampleLevel()) {
			result = LiftTextPath.forExample(mId, kind, senseIndex, exampleIndex, lang);
		} else {
			result = LiftTextPath.forSense(mId, kind, senseIndex, lang);
		}

		return result;
	}

	/**
	 * Only the entry element is stamped, even when the change is inside a sense or example.
	 */
	private void touch() {
		mElement.setAttribute(ATTR_DATE_MODIFIED, getTimestamp());
	}

	/** ISO 8601 UTC timestamp at second precision. */
	static String getTimestamp() {
		// Truncation drops fractional seconds, so the value ends in whole seconds followed by Z in
		// the Instant.toString form.
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private Element getSenseElement(int senseIndex) {
		return getChildElement(mElement, LiftTag.SENSE.getTag(), senseIndex);
	}

	private Element getExampleElement(int senseIndex, int exampleIndex) {
		Element sense = getSenseElement(senseIndex);
		return sense != null ? getChildElement(sense, LiftTag.EXAMPLE.getTag(), exampleIndex) : null;
	}

	private static String getFormTag(LiftTextKind kind) {
		// Glosses are stored as gloss children directly under the sense; every other kind uses
		// form children.
		return kind == LiftTextKind.GLOSS ? LiftTag.GLOSS.getTag() : LiftTag.FORM.getTag();
	}

	/** The element that holds the {@code <form>}/{@code <gloss>} addressed by 'path' (or null). */
	private Element findContainer(LiftTextPath path, boolean create) {
		Element result = null;
		// Only the creating cases build containers; gloss, example and variant containers are the
		// sense, example or variant element itself and are never created here.
		switch (path.getKind()) {
		case LEXICAL_UNIT:
			result = getFirstChildElement(mElement, LiftTag.LEXICAL_UNIT.getTag());
			if (result == null && create) {
				result = createElement(LiftTag.LEXICAL_UNIT.getTag());
				// A null reference puts the new lexical-unit first among the entry's child
				// elements.
				insertAfter(mElement, result, null);
			}
			break;
		case CITATION:
			result = getFirstChildElement(mElement, LiftTag.CITATION.getTag());
			if (result == null && create) {
				result = createElement(LiftTag.CITATION.getTag());
				Element lexicalUnit = getFirstChildElement(mElement, LiftTag.LEXICAL_UNIT.getTag());
				// The citation follows the lexical unit, or becomes the first child when there is
				// none.
				insertAfter(mElement, result, lexicalUnit);
			}
			break;
		case PRONUNCIATION:
			result = getFirstChildElement(mElement, LiftTag.PRONUNCIATION.getTag());
			if (result == null && create) {
				result = createPronunciationElement();
			}
			break;
		case GLOSS:
			result = getSenseElement(path.getSenseIndex());
			break;
		case DEFINITION: {
			Element sense = getSenseElement(path.getSenseIndex());
			if (sense != null) {
				result = getFirstChildElement(sense, LiftTag.DEFINITION.getTag());
				if (result == null && create) {
					result = createElement(LiftTag.DEFINITION.getTag());
					// A new definition follows the last gloss, else the grammatical-info, else it
					// becomes the sense's first child.
					Element ref = getLastChildElement(sense, LiftTag.GLOSS.getTag());
					if (ref == null) {
						ref = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
					}

					insertAfter(sense, result, ref);
				}
			}
			break;
		}
		case REVERSAL: {
			Element sense = getSenseElement(path.getSenseIndex());
			if (sense != null) {
				result = getFirstChildElement(sense, LiftTag.REVERSAL.getTag());
				if (result == null && create) {
					result = createElement(LiftTag.REVERSAL.getTag());
					// A new reversal follows the first definition, else the last gloss, else the
					// grammatical-info, else it goes first.
					Element ref = getFirstChildElement(sense, LiftTag.DEFINITION.getTag());
					if (ref == null) {
						ref = getLastChildElement(sense, LiftTag.GLOSS.getTag());
					}

					if (ref == null) {
						ref = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
					}

					insertAfter(sense, result, ref);
				}
			}
			break;
		}
		case EXAMPLE:
			result = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
			break;
		case VARIANT:
			result = getChildElement(mElement, LiftTag.VARIANT.getTag(), path.getVariantIndex());
			break;
		case TRANSLATION: {
			Element example = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
			if (example != null) {
				result = getFirstChildElement(example, LiftTag.TRANSLATION.getTag());
				if (result == null && create) {
					result = createElement(LiftTag.TRANSLATION.getTag());
					// The translation follows the example's last form, or becomes the example's
					// first child.
					insertAfter(example, result, getLastChildElement(example, LiftTag.FORM.getTag()));
				}
			}
			break;
		}
		case ENTRY_FIELD:
		case SENSE_FIELD:
		case EXAMPLE_FIELD: {
			Element parent = getFieldParent(path);
			if (parent != null) {
				result = getTypedElement(parent, LiftTag.FIELD.getTag(), path.getFieldType());
				if (result == null && create) {
					result = createElement(LiftTag.FIELD.getTag());
					// The field's type comes from the path; getTypedElement matched on that same
					// value, so a later lookup finds this element.
					result.setAttribute(ATTR_TYPE, path.getFieldType());
					insertAfter(parent, result, getFieldInsertionPoint(parent, path.getKind()));
				}
			}
			break;
		}
		case ENTRY_NOTE:
		case SENSE_NOTE: {
			Element parent = getEntryOrSenseElement(path.getSenseIndex());
			if (parent != null) {
				result = getTypedElement(parent, LiftTag.NOTE.getTag(), path.getFieldType());
				if (result == null && create) {
					result = createElement(LiftTag.NOTE.getTag());
					// A blank note type leaves the attribute off, which getTypedElement still
					// matches, since an absent attribute reads as "".
					if (StringUtils.isNotBlank(path.getFieldType())) {
						result.setAttribute(ATTR_TYPE, path.getFieldType());
					}

					insertAfter(parent, result, getNoteInsertionPoint(parent, path.getKind()));
				}
			}
			break;
		}
		default:
			break;
		}

		return result;
	}

	/**
	 * A new note follows the last note; failing that a sense note follows the last sense child
	 * ordered before examples, and an entry note follows the last sense or else the last head
	 * element.
	 */
	private static Element getNoteInsertionPoint(Element parent, LiftTextKind kind) {
		Element result = getLastChildElement(parent, LiftTag.NOTE.getTag());
		if (result == null) {
			if (kind == LiftTextKind.SENSE_NOTE) {
				result = getLastChildElement(parent, SENSE_BEFORE_EXAMPLE_TAGS);
			} else {
				result = getLastChildElement(parent, LiftTag.SENSE.getTag());
				if (result == null) {
					result = getLastChildElement(parent, ENTRY_HEAD_TAGS);
				}
			}
		}

		return result;
	}

	/**
	 * Any kind other than sense or example field resolves to the entry itself.
	 */
	private Element getFieldParent(LiftTextPath path) {
		Element result;
		switch (path.getKind()) {
		case SENSE_FIELD:
			result = getSenseElement(path.getSenseIndex());
			break;
		case EXAMPLE_FIELD:
			result = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
			break;
		default:
			result = mElement;
			break;
		}

		return result;
	}

	private static Element getTypedElement(Element parent, String tag, String type) {
		Element result = null;
		for (Element element : getChildElements(parent, tag)) {
			// A null type is treated as "", so it matches an element with no type attribute; the
			// first match in document order wins.
			if (element.getAttribute(ATTR_TYPE).equals(StringUtils.nullToEmpty(type))) {
				result = element;
				break;
			}
		}

		return result;
	}

	/**
	 * A new field follows the last field; failing that it follows the sense children ordered
	 * before illustration, an example's last form or translation, or the entry's last sense or
	 * head element.
	 */
	private static Element getFieldInsertionPoint(Element parent, LiftTextKind kind) {
		Element result = getLastChildElement(parent, LiftTag.FIELD.getTag());
		if (result == null) {
			switch (kind) {
			case SENSE_FIELD:
				result = getLastChildElement(parent, SENSE_BEFORE_PICTURE_TAGS);
				break;
			case EXAMPLE_FIELD:
				result = getLastChildElement(parent,
						Arrays.asList(LiftTag.FORM.getTag(), LiftTag.TRANSLATION.getTag()));
				break;
			default:
				result = getLastChildElement(parent, LiftTag.SENSE.getTag());
				if (result == null) {
					result = getLastChildElement(parent, ENTRY_HEAD_TAGS);
				}
				break;
			}
		}

		return result;
	}

	private Element findFormElement(LiftTextPath path) {
		Element result = null;
		Element container = findContainer(path, false);
		if (container != null) {
			// The form must match the path's language exactly; the first form with that lang is
			// used.
			result = getChildElementWithLang(container, getFormTag(path.getKind()), path.getLanguage());
		}

		return result;
	}

	private Element findTextElement(LiftTextPath path) {
		Element result = null;
		Element form = findFormElement(path);
		if (form != null) {
			result = getFirstChildElement(form, LiftTag.TEXT.getTag());
		}

		return result;
	}

	/** Like {@link #findTextElement} but creating the form/text (and container) if missing. */
	private Element getOrCreateTextElement(LiftTextPath path) {
		Element result = null;
		Element container = findContainer(path, true);
		if (container != null) {
			String formTag = getFormTag(path.getKind());
			// The form is created only when no form of this tag has the path's language, so each
			// language keeps a single form per container.
			Element form = getChildElementWithLang(container, formTag, path.getLanguage());
			if (form == null) {
				form = createElement(formTag);
				form.setAttribute("lang", path.getLanguage());
				Element ref = getLastChildElement(container, formTag);
				// The first gloss of a sense goes after its grammatical-info; other first forms go
				// first in the container.
				if (ref == null && path.getKind() == LiftTextKind.GLOSS) {
					ref = getFirstChildElement(container, LiftTag.GRAMMATICAL_INFO.getTag());
				}

				insertAfter(container, form, ref);
			}

			// An existing text child is reused so its position inside the form is kept; only a
			// missing one is appended.
			result = getFirstChildElement(form, LiftTag.TEXT.getTag());
			if (result == null) {
				result = createElement(LiftTag.TEXT.getTag());
				form.appendChild(result);
			}
		}

		return result;
	}

	/** Removes the {@code <form>} at 'path', and (if left empty) its removable container. */
	private boolean removeText(LiftTextPath path) {
		boolean removed = false;
		Element form = findFormElement(path);
		if (form != null) {
			// The parent is captured before removal, since the form no longer has a parent
			// afterwards.
			Element container = (Element)form.getParentNode();
			removeElement(form);
			removed = true;
			LiftTextKind kind = path.getKind();
			// Lexical-unit, gloss, example and variant containers are kept even when emptied,
			// because those elements carry other content or are the sense or example itself.
			boolean isRemovableContainer = kind == LiftTextKind.CITATION
					|| kind == LiftTextKind.PRONUNCIATION || kind == LiftTextKind.DEFINITION
					|| kind == LiftTextKind.REVERSAL || kind == LiftTextKind.TRANSLATION
					|| kind.hasType();
			if (isRemovableContainer && getFirstChildElement(container, null) == null) {
				removeElement(container);
			}
		}

		return removed;
	}

	private Element createElement(String tag) {
		return mElement.getOwnerDocument().createElement(tag);
	}

	private static void replaceContent(Element element, String text) {
		// Removes every child, spans and comments included, before adding the single text node.
		while(element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}

		element.appendChild(element.getOwnerDocument().createTextNode(text));
	}

	/** Inserts 'newElement' right after 'ref' (same indentation), or first child if no 'ref'. */
	private static void insertAfter(Element parent, Element newElement, Element ref) {
		Document doc = parent.getOwnerDocument();
		if (ref != null) {
			// The whitespace before ref is copied so the new element lines up with its siblings.
			// Both inserts go before ref's next sibling, giving ref, indent, new element; a null
			// next sibling appends at the end.
			Node indent = getPrecedingWhitespace(ref);
			Node next = ref.getNextSibling();
			if (indent != null) {
				parent.insertBefore(doc.createTextNode(indent.getNodeValue()), next);
			}

			parent.insertBefore(newElement, next);
		} else {
			// With no reference the element goes before the first child element, and the indent
			// copy is placed between them, so "\n  <a/>" becomes "\n  <new/>\n  <a/>".
			Element first = getFirstChildElement(parent, null);
			if (first != null) {
				Node indent = getPrecedingWhitespace(first);
				parent.insertBefore(newElement, first);
				if (indent != null) {
					parent.insertBefore(doc.createTextNode(indent.getNodeValue()), first);
				}
			} else {
				// An element with no child elements gets the new one appended without added
				// whitespace.
				parent.appendChild(newElement);
			}
		}
	}

	/** Removes the element plus the whitespace-only text node that indents it. */
	private static void removeElement(Element element) {
		// A null element is ignored, which lets callers pass the result of a failed lookup.
		if (element != null) {
			Node parent = element.getParentNode();
			Node indent = getPrecedingWhitespace(element);
			// The indent is removed before the element so the layout of the remaining siblings
			// stays as it was.
			if (indent != null) {
				parent.removeChild(indent);
			}

			parent.removeChild(element);
		}
	}

	/**
	 * Only the immediately preceding sibling is checked, and only a text node that trims to empty
	 * counts.
	 */
	private static Node getPrecedingWhitespace(Node node) {
		Node prev = node.getPreviousSibling();
		boolean isWhitespace = prev != null && prev.getNodeType() == Node.TEXT_NODE
				&& prev.getNodeValue().trim().isEmpty();
		return isWhitespace ? prev : null;
	}

	/** Direct child elements of 'parent' (optionally filtered by 'tag'). */
	static List<Element> getChildElements(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		// Walks only direct children, so nested elements with the same tag are never returned.
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(child.getNodeName()))) {
				result.add((Element)child);
			}
		}

		return result;
	}

	private static Element getChildElement(Element parent, String tag, int index) {
		List<Element> children = getChildElements(parent, tag);
		// Negative or too-large indexes give null rather than an exception, which is how the
		// public methods report a missing sense, example or item.
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	private static Element getFirstChildElement(Element parent, String tag) {
		return getChildElement(parent, tag, 0);
	}

	private static Element getLastChildElement(Element parent, String tag) {
		List<Element> children = getChildElements(parent, tag);
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	/** The last direct child element whose tag is any of 'tags'. */
	private static Element getLastChildElement(Element parent, List<String> tags) {
		Element result = null;
		// Every child is scanned and the last match in document order is kept, whichever listed
		// tag it has.
		for (Element child : getChildElements(parent, null)) {
			if (tags.contains(child.getNodeName())) {
				result = child;
			}
		}

		return result;
	}

	/** The form/gloss of 'tag' whose lang attribute matches, or null if none. */
	private static Element getChildElementWithLang(Element parent, String tag, String lang) {
		Element result = null;
		for(Element child : getChildElements(parent, tag)) {
			// A null lang never matches, because getAttribute returns "" rather than null.
			if (child.getAttribute("lang").equals(lang)) {
				result = child;
				break;
			}
		}

		return result;
	}
}
