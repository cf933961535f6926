package org.renvaren.app.lib.dictionary.parser.lift;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A single lexical entry within a LIFT document, exposing in-place editing operations (text fields,
 * multilingual forms, senses, examples, variants, pronunciation, pictures, relations, traits and components).
 *
 * <p>Instances hold direct references to live DOM nodes. Mutating methods set the entry's
 * dateModified attribute to the current UTC timestamp when they change the DOM.
 */

public class LiftEntry
{
	private final String mId;
	private final Element mElement;

	private static final List<String> ENTRY_EDITED_TAGS = Arrays.asList(
			LiftTag.LEXICAL_UNIT.getTag(), LiftTag.CITATION.getTag(), LiftTag.PRONUNCIATION.getTag(),
			LiftTag.VARIANT.getTag(), LiftTag.SENSE.getTag(), LiftTag.RELATION.getTag(),
			LiftTag.FIELD.getTag(), LiftTag.NOTE.getTag(), LiftTag.TRAIT.getTag());
	private static final List<String> SENSE_EDITED_TAGS = Arrays.asList(LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(),
			LiftTag.DEFINITION.getTag(), LiftTag.REVERSAL.getTag(), LiftTag.RELATION.getTag(),
			LiftTag.EXAMPLE.getTag(), LiftTag.ILLUSTRATION.getTag(), LiftTag.FIELD.getTag(),
			LiftTag.NOTE.getTag(), LiftTag.TRAIT.getTag());
	private static final List<String> EXAMPLE_EDITED_TAGS = Arrays.asList(
			LiftTag.FORM.getTag(), LiftTag.TRANSLATION.getTag(), LiftTag.FIELD.getTag());

	private static final List<String> ENTRY_HEAD_TAGS = Arrays.asList(LiftTag.LEXICAL_UNIT.getTag(),
			LiftTag.CITATION.getTag(), LiftTag.PRONUNCIATION.getTag(), LiftTag.VARIANT.getTag());
	private static final List<String> SENSE_HEAD_TAGS =
			Arrays.asList(LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(),
					LiftTag.DEFINITION.getTag(), LiftTag.REVERSAL.getTag());
	private static final List<String> SENSE_BEFORE_EXAMPLE_TAGS =
			Arrays.asList(LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(),
					LiftTag.DEFINITION.getTag(), LiftTag.RELATION.getTag(), LiftTag.NOTE.getTag());
	private static final List<String> SENSE_BEFORE_PICTURE_TAGS =
			Arrays.asList(LiftTag.GRAMMATICAL_INFO.getTag(), LiftTag.GLOSS.getTag(),
					LiftTag.DEFINITION.getTag(), LiftTag.RELATION.getTag(), LiftTag.NOTE.getTag(),
					LiftTag.EXAMPLE.getTag(), LiftTag.REVERSAL.getTag(), LiftTag.ILLUSTRATION.getTag());

	private static final List<String> STRUCTURAL_RELATION_TYPES =
			Arrays.asList("subentry", "_component-lexeme");
	private static final String COMPONENT_RELATION = "_component-lexeme";
	private static final String TRAIT_VARIANT_TYPE = "variant-type";
	private static final String TRAIT_COMPLEX_FORM_TYPE = "complex-form-type";

	private static final String ATTR_HREF = "href";
	private static final String ATTR_REF = "ref";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DATE_MODIFIED = "dateModified";
	private static final String ATTR_ID = "id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_ORDER = "order";
	private static final String ATTR_VALUE = "value";

	// Field Works LIFT extension attributes used internally by the editor.
	private static final String ATTR_FIELDWORKS_PARAGRAPH_GUID = "fw-paragraph-guid";
	private static final String ATTR_FIELDWORKS_EXAMPLE_GUID = "fw-example-guid";
	private static final String ATTR_FIELDWORKS_OBJECT_GUID = "fw-object-guid";
	private static final String ATTR_FIELDWORKS_FIELD = "fw-field";
	private static final String ATTR_FIELDWORKS_NEW_EXAMPLE = "fw-new-example";
	private static final String ATTR_FIELDWORKS_NEW_SENSE = "fw-new-sense";
	private static final String ATTR_FIELDWORKS_TRANSLATION_GUID = "fw-object-guid";

	LiftEntry(String id, Element element)
	{
		mId = id;
		mElement = element;
	}

	public String getId()
	{
		return mId;
	}

	/**
	 * Returns the entry guid, falling back to the entry id when the guid is blank.
	 */
	public String getFieldWorksGuid()
	{
		String result = mElement.getAttribute("guid");
		if (StringUtils.isBlank(result))
			result = mId;
		return result;
	}

	/** Returns the guid of a sense, falling back to its id. Empty when the sense does not exist. */
	public String getFieldWorksSenseGuid(int senseIndex)
	{
		Element sense = getSenseElement(senseIndex);
		String result = (sense != null) ? sense.getAttribute("guid") : "";
		if (sense != null && StringUtils.isBlank(result))
			result = sense.getAttribute(ATTR_ID);
		return result;
	}

	/** Returns whether a sense is marked as newly created for Field Works. */
	public boolean isNewFieldWorksSense(int senseIndex)
	{
		Element sense = getSenseElement(senseIndex);
		return (sense != null) && "yes".equals(sense.getAttribute(ATTR_FIELDWORKS_NEW_SENSE));
	}

	/**
	 * Removes the new-object markers from senses and examples and returns the elements
	 * that carried them.
	 */
	public List<Element> clearNewFieldWorksMarkers()
	{
		List<Element> result = new ArrayList<Element>();
		for (Element sense : getChildElements(mElement, LiftTag.SENSE.getTag()))
		{
			// The removed elements are returned so restoreNewFieldWorksMarkers can put the markers
			// back.
			if (sense.hasAttribute(ATTR_FIELDWORKS_NEW_SENSE))
			{
				sense.removeAttribute(ATTR_FIELDWORKS_NEW_SENSE);
				result.add(sense);
			}
			for (Element example : getChildElements(sense, LiftTag.EXAMPLE.getTag()))
			{
				if (example.hasAttribute(ATTR_FIELDWORKS_NEW_EXAMPLE))
				{
					example.removeAttribute(ATTR_FIELDWORKS_NEW_EXAMPLE);
					result.add(example);
				}
			}
		}
		return result;
	}

	public static void restoreNewFieldWorksMarkers(List<Element> elements)
	{
		for (Element element : elements)
		{
			// Any element that is not a sense is marked as a new example.
			String attribute = LiftTag.SENSE.getTag().equals(element.getTagName()) ?
					ATTR_FIELDWORKS_NEW_SENSE : ATTR_FIELDWORKS_NEW_EXAMPLE;
			element.setAttribute(attribute, "yes");
		}
	}

	public String getFieldWorksParagraphGuid(LiftTextPath path)
	{
		String result = "";
		if ((path.getKind() == LiftTextKind.EXAMPLE) || (path.getKind() == LiftTextKind.TRANSLATION))
		{
			Element form = findFormElement(path);
			if (form != null)
				result = form.getAttribute(ATTR_FIELDWORKS_PARAGRAPH_GUID);
		}
		return result;
	}

	/** Returns the Field Works object guid for the text at the path, or an empty string when none is known. */
	public String getFieldWorksObjectGuid(LiftTextPath path)
	{
		Element form = findFormElement(path);
		String result = (form != null) ? form.getAttribute(ATTR_FIELDWORKS_OBJECT_GUID) : "";
		// A translation form without its own guid falls back to the guid on the enclosing
		// translation element set by setFieldWorksTextTarget.
		if (result.isEmpty() && (path.getKind() == LiftTextKind.TRANSLATION))
		{
			Element translation = getTranslationElement(path);
			if (translation != null)
				result = translation.getAttribute(ATTR_FIELDWORKS_OBJECT_GUID);
		}
		// Only new examples fall back to the example guid; for existing examples an empty string
		// means no guid is known.
		if (result.isEmpty() && (path.getKind() == LiftTextKind.EXAMPLE) &&
				isNewExample(path.getSenseIndex(), path.getExampleIndex()))
		{
			result = getFieldWorksExampleGuid(path.getSenseIndex(), path.getExampleIndex());
		}
		return result;
	}

	public String getFieldWorksFieldName(LiftTextPath path)
	{
		Element form = findFormElement(path);
		return (form != null) ? form.getAttribute(ATTR_FIELDWORKS_FIELD) : "";
	}

	/** Returns the guid assigned to a newly added example, or an empty string when absent. */
	public String getFieldWorksExampleGuid(int senseIndex, int exampleIndex)
	{
		Element example = getExampleElement(senseIndex, exampleIndex);
		return (example != null) ? example.getAttribute(ATTR_FIELDWORKS_EXAMPLE_GUID) : "";
	}

	public boolean isNewExample(int senseIndex, int exampleIndex)
	{
		Element example = getExampleElement(senseIndex, exampleIndex);
		return (example != null) && "yes".equals(example.getAttribute(ATTR_FIELDWORKS_NEW_EXAMPLE));
	}

	/** Returns the backing DOM element. */
	Element getElement()
	{
		return mElement;
	}

	/** Returns the homonym order attribute, or an empty string when not specified. */
	public String getHomonymOrder()
	{
		return mElement.getAttribute(ATTR_ORDER);
	}

	/** Returns the dateModified attribute, or an empty string when absent. */
	public String getDateModified()
	{
		return mElement.getAttribute(ATTR_DATE_MODIFIED);
	}

	public int getSenseCount()
	{
		return getChildElements(mElement, LiftTag.SENSE.getTag()).size();
	}

	public int getExampleCount(int senseIndex)
	{
		Element sense = getSenseElement(senseIndex);
		return (sense != null) ? getChildElements(sense, LiftTag.EXAMPLE.getTag()).size() : 0;
	}

	/** Returns the part of speech for the given sense, or an empty string when absent. */
	public String getPartOfSpeech(int senseIndex)
	{
		String result = "";
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			Element info = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
			if (info != null)
				result = info.getAttribute(ATTR_VALUE);
		}
		return result;
	}

	/**
	 * Returns the languages that have a form for the given kind at the given sense and example.
	 */
	public List<String> getLanguages(LiftTextKind kind, int senseIndex, int exampleIndex)
	{
		return getLanguages(kind, senseIndex, exampleIndex, null);
	}

	/**
	 * Returns the languages that have a form for the given generic field or note.
	 */
	public List<String> getLanguages(LiftTextKind kind, int senseIndex, int exampleIndex, String fieldType)
	{
		List<String> result = new ArrayList<String>();
		LiftTextPath path = createPath(kind, senseIndex, exampleIndex, fieldType, "");
		Element container = findContainer(path, false);
		if (container != null)
		{
			// Duplicate and blank lang attributes are skipped, so each language appears once in
			// document order.
			String formTag = getFormTag(kind);
			for (Element form : getChildElements(container, formTag))
			{
				String lang = form.getAttribute("lang");
				if (StringUtils.isNotBlank(lang) && !result.contains(lang))
					result.add(lang);
			}
		}
		return result;
	}

	/** Returns the text stored at the given path, or an empty string when absent. */
	public String getText(LiftTextPath path)
	{
		Element text = findTextElement(path);
		return (text != null) ? text.getTextContent() : "";
	}

	/** Returns true when the text element contains inline formatting elements. */
	public boolean hasFormatting(LiftTextPath path)
	{
		Element text = findTextElement(path);
		return (text != null) && (getFirstChildElement(text, null) != null);
	}

	/** Sets the text stored at the given path.
	Empty or blank text removes the form element at the path. Returns true when the Dom was modified. */
	public boolean setText(LiftTextPath path, String text)
	{
		boolean changed = false;
		String newText = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(text));
		String oldText = getText(path);
		// Blank and empty are treated as equal so clearing an already blank field does not touch
		// dateModified.
		boolean isSame = oldText.equals(newText) || (StringUtils.isBlank(oldText) && (StringUtils.isBlank(newText)));
		if (!isSame) {
			if (StringUtils.isBlank(newText)) {
				changed = removeText(path);
			} else {
				// The container, form and text elements are created before the Field Works markers
				// are set, since setFieldWorksTextTarget looks the form up and does nothing when
				// it is absent.
				Element textElement = getOrCreateTextElement(path);
				if (textElement != null) {
					setFieldWorksTextTarget(path);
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

	/** Sets the part of speech for the given sense, creating or removing the element as needed.
	 * Returns true when the Dom was modified. */
	public boolean setPartOfSpeech(int senseIndex, String value)
	{
		boolean changed = false;
		Element sense = getSenseElement(senseIndex);
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(value).trim());
		if (sense != null && !newValue.equals(getPartOfSpeech(senseIndex))) {
			Element info = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
			if (newValue.isEmpty()) {
				removeElement(info);
			} else {
				if (info == null) {
					info = createElement(LiftTag.GRAMMATICAL_INFO.getTag());
					insertAfter(sense, info, null);
				}
				info.setAttribute(ATTR_VALUE, newValue);
			}
			touch();
			changed = true;
		}
		return changed;
	}

	/** Adds a new empty sense and returns its index.   */
	public int addSense()
	{
		return addSense(false);
	}

	/** Adds a new empty sense and returns its index.
	 * When editing for Field Works, the sense also gets its id as guid and is marked as new. */
	public int addSense(boolean fieldWorksEditing)
	{
		Element sense = createElement(LiftTag.SENSE.getTag());
		String id = java.util.UUID.randomUUID().toString();
		sense.setAttribute(ATTR_ID, id);
		if (fieldWorksEditing) {
			sense.setAttribute("guid", id);
			sense.setAttribute(ATTR_FIELDWORKS_NEW_SENSE, "yes");
		}
		// insert after the last existing sense, or after the last entry-level child otherwise
		Element ref = getLastChildElement(mElement, LiftTag.SENSE.getTag());
		if (ref == null)
			ref = getLastChildElement(mElement, ENTRY_HEAD_TAGS);
		insertAfter(mElement, sense, ref);
		touch();
		// The new sense is the last sense child, so its index is the count minus one; e.g. with
		// two existing senses the result is 2.
		return getSenseCount() - 1;
	}

	/** Removes the sense at the given index. Returns true when the Dom was modified. */
	public boolean removeSense(int senseIndex)
	{
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			removeElement(sense);
			touch();
		}
		return (sense != null);
	}

	/** Swaps the sense at the given index with the one at senseIndex + direction.
	Returns true when the order was modified. */
	public boolean moveSense(int senseIndex, int direction)
	{
		Element sense = getSenseElement(senseIndex);
		Element other = getSenseElement(senseIndex + direction);
		// A zero direction would swap an element with itself and is rejected; an out-of-range
		// neighbour yields null and also rejects the move.
		boolean moved = (sense != null) && (other != null) && (direction != 0);
		if (moved) {
			swapElements(mElement, sense, other);
			touch();
		}
		return moved;
	}

	/** Swaps the example at the given index with the one at exampleIndex + direction. Returns true when the order changed. */
	public boolean moveExample(int senseIndex, int exampleIndex, int direction)
	{
		Element sense = getSenseElement(senseIndex);
		Element example = getExampleElement(senseIndex, exampleIndex);
		Element other = getExampleElement(senseIndex, exampleIndex + direction);
		boolean moved = (example != null) && (other != null) && (direction != 0);
		if (moved) {
			swapElements(sense, example, other);
			touch();
		}
		return moved;
	}

	/** Swaps two sibling elements by parking the first behind a placeholder node. */
	private static void swapElements(Element parent, Element first, Element second)
	{
		// The empty text node holds first's position while first takes second's slot; without it,
		// replacing second with first would lose first's original place. Works for adjacent and
		// non-adjacent siblings alike.
		Node placeholder = parent.getOwnerDocument().createTextNode("");
		parent.replaceChild(placeholder, first);
		parent.replaceChild(first, second);
		parent.replaceChild(second, placeholder);
	}

	/** Adds a new empty example to the given sense and returns its index. */
	public int addExample(int senseIndex)
	{
		return addExample(senseIndex, false);
	}

	/** Adds a new empty example to the given sense and returns its index, or -1 when the sense does not exist.
	 *
	 * When editing for Field Works, the example is marked as new and gets a new example guid. */
	public int addExample(int senseIndex, boolean fieldWorksEditing)
	{
		int result = -1;
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			Element example = createElement(LiftTag.EXAMPLE.getTag());
			if (fieldWorksEditing) {
				example.setAttribute(ATTR_FIELDWORKS_NEW_EXAMPLE, "yes");
				example.setAttribute(ATTR_FIELDWORKS_EXAMPLE_GUID, java.util.UUID.randomUUID().toString());
			}
			// insert after the last existing example, or after the grammatical info/gloss/definition otherwise
			Element ref = getLastChildElement(sense, LiftTag.EXAMPLE.getTag());
			if (ref == null)
				ref = getLastChildElement(sense, SENSE_BEFORE_EXAMPLE_TAGS);
			insertAfter(sense, example, ref);
			touch();
			// The example was inserted after the last example, so it is the last one; with no
			// examples before, the index is 0.
			result = getExampleCount(senseIndex) - 1;
		}
		return result;
	}

	/** Removes the example at the given index within the given sense. Returns true when the Dom was modified. */
	public boolean removeExample(int senseIndex, int exampleIndex)
	{
		Element example = getExampleElement(senseIndex, exampleIndex);
		if (example != null) {
			removeElement(example);
			touch();
		}
		return (example != null);
	}

	public int getVariantCount()
	{
		return getChildElements(mElement, LiftTag.VARIANT.getTag()).size();
	}

	/** Adds a new empty variant at entry level and returns its index. */
	public int addVariant()
	{
		Element variant = createElement(LiftTag.VARIANT.getTag());
		insertAfter(mElement, variant, getLastChildElement(mElement, ENTRY_HEAD_TAGS));
		touch();
		return getVariantCount() - 1;
	}

	/** Removes the variant at the given index. Returns true when the Dom was modified. */
	public boolean removeVariant(int variantIndex)
	{
		Element variant = getChildElement(mElement, LiftTag.VARIANT.getTag(), variantIndex);
		if (variant != null) {
			removeElement(variant);
			touch();
		}
		return (variant != null);
	}

	/** Returns the audio filename of the entry pronunciation, or an empty string when absent. */
	public String getPronunciationAudio()
	{
		Element media = getPronunciationMedia();
		return (media != null) ? media.getAttribute(ATTR_HREF) : "";
	}

	/** Sets the audio filename used by the entry pronunciation, creating or removing the necessary
	 * elements as needed. Returns true when the Dom was modified. */
	public boolean setPronunciationAudio(String filename)
	{
		boolean changed = false;
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(filename).trim());
		if (!newValue.equals(getPronunciationAudio())) {
			Element media = getPronunciationMedia();
			if (newValue.isEmpty()) {
				// The media element exists here because the new value is empty and differs from
				// the current one, so the current href is non-empty and getPronunciationMedia
				// returned an element.
				Element pronunciation = (Element) media.getParentNode();
				removeElement(media);
				// Remove the pronunciation element only when no other child elements remain
				if (getFirstChildElement(pronunciation, null) == null)
					removeElement(pronunciation);
			} else {
				if (media == null) {
					Element pronunciation = getFirstChildElement(mElement, LiftTag.PRONUNCIATION.getTag());
					if (pronunciation == null)
						pronunciation = createPronunciationElement();
					media = createElement(LiftTag.MEDIA.getTag());
					// A null tag matches any child element, so the media element goes after the
					// last existing child, or first when the pronunciation is empty.
					insertAfter(pronunciation, media, getLastChildElement(pronunciation, (String)null));
				}
				media.setAttribute(ATTR_HREF, newValue);
			}
			touch();
			changed = true;
		}
		return changed;
	}

	private Element createPronunciationElement()
	{
		Element pronunciation = createElement(LiftTag.PRONUNCIATION.getTag());
		Element ref = getLastChildElement(mElement, Arrays.asList(LiftTag.LEXICAL_UNIT.getTag(),
				LiftTag.CITATION.getTag()));
		insertAfter(mElement, pronunciation, ref);
		return pronunciation;
	}

	private Element getPronunciationMedia()
	{
		Element result = null;
		for (Element pronunciation : getChildElements(mElement, LiftTag.PRONUNCIATION.getTag())) {
			result = getFirstChildElement(pronunciation, LiftTag.MEDIA.getTag());
			if (result != null)
				break;
		}
		return result;
	}

	/** Returns the picture filenames of the given sense. */
	public List<String> getPictures(int senseIndex)
	{
		List<String> result = new ArrayList<String>();
		Element sense = getSenseElement(senseIndex);
		if (sense != null) {
			for (Element illustration : getChildElements(sense, LiftTag.ILLUSTRATION.getTag()))
				result.add(illustration.getAttribute(ATTR_HREF));
		}
		return result;
	}

	/** Adds a picture to the given sense. Returns true when the Dom was modified. */
	public boolean addPicture(int senseIndex, String filename)
	{
		Element sense = getSenseElement(senseIndex);
		boolean added = (sense != null) && StringUtils.isNotBlank(filename);
		if (added) {
			Element illustration = createElement(LiftTag.ILLUSTRATION.getTag());
			illustration.setAttribute(ATTR_HREF, StringUtils.removeInvalidXmlChars(filename.trim()));
			// A picture goes after the last sense child of the listed kinds, which includes
			// existing illustrations, so new pictures are appended in order.
			insertAfter(sense, illustration, getLastChildElement(sense, SENSE_BEFORE_PICTURE_TAGS));
			touch();
		}
		return added;
	}

	/** Removes the picture at the given index within the given sense. Returns true when the Dom was modified. */
	public boolean removePicture(int senseIndex, int pictureIndex)
	{
		Element sense = getSenseElement(senseIndex);
		Element illustration = (sense != null) ? getChildElement(sense,
				LiftTag.ILLUSTRATION.getTag(), pictureIndex) : null;
		if (illustration != null) {
			removeElement(illustration);
			touch();
		}
		return (illustration != null);
	}

	/** Returns the relations of the entry (senseIndex of -1) or the given sense.
	 * Structural relations (subentry and component links) are excluded. */
	public List<LiftRelation> getRelations(int senseIndex)
	{
		List<LiftRelation> result = new ArrayList<LiftRelation>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			for (Element relation : getEditableRelations(parent))
				result.add(new LiftRelation(relation.getAttribute(ATTR_TYPE), relation.getAttribute(ATTR_REF)));
		}
		return result;
	}

	/** Adds a relation to the entry (senseIndex of -1) or the given sense. Returns true when added. */
	public boolean addRelation(int senseIndex, String type, String ref)
	{
		Element parent = getEntryOrSenseElement(senseIndex);
		boolean added = (parent != null) && StringUtils.isNotBlank(type);
		if (added) {
			insertRelation(parent, senseIndex, createRelation(type, ref));
			touch();
		}
		return added;
	}

	private Element createRelation(String type, String ref)
	{
		Element result = createElement(LiftTag.RELATION.getTag());
		result.setAttribute(ATTR_TYPE, StringUtils.removeInvalidXmlChars(type.trim()));
		result.setAttribute(ATTR_REF, StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(ref).trim()));
		return result;
	}

	/**
	 * Inserts a new relation into the given parent (senseIndex of -1 for entry level) after the
	 * last relation, or otherwise after the senses or head elements.
	 */
	private void insertRelation(Element parent, int senseIndex, Element relation)
	{
		Element ref = getLastChildElement(parent, LiftTag.RELATION.getTag());
		if (ref == null)
			ref = (senseIndex < 0) ? getLastChildElement(parent, LiftTag.SENSE.getTag()) : null;
		if (ref == null)
			ref = getLastChildElement(parent, (senseIndex < 0) ? ENTRY_HEAD_TAGS : SENSE_HEAD_TAGS);
		insertAfter(parent, relation, ref);
	}

	/** Returns the complex form and variant components linked as _component-lexeme entry relations. */
	public List<LiftComponent> getComponents()
	{
		List<LiftComponent> result = new ArrayList<LiftComponent>();
		for (Element relation : getComponentRelations()) {
			boolean complexForm = false;
			List<String> types = new ArrayList<String>();
			for (Element trait : getChildElements(relation, LiftTag.TRAIT.getTag())) {
				String name = trait.getAttribute(ATTR_NAME);
				if (TRAIT_COMPLEX_FORM_TYPE.equals(name) || TRAIT_VARIANT_TYPE.equals(name)) {
					// When a relation carries both trait names, the last matching trait decides
					// complexForm while all matching values are collected as types.
					complexForm = TRAIT_COMPLEX_FORM_TYPE.equals(name);
					types.add(trait.getAttribute(ATTR_VALUE));
				}
			}
			result.add(new LiftComponent(relation.getAttribute(ATTR_REF), complexForm, types));
		}
		return result;
	}

	/** Adds an entry component link. Returns true when the DOM was changed. */
	public boolean addComponent(LiftComponent component)
	{
		boolean added = StringUtils.isNotBlank(component.getRef());
		if (added) {
			insertRelation(mElement, -1, createComponentRelation(component));
			touch();
		}
		return added;
	}

	/** Removes the component link at the given index. Returns true when the DOM was changed. */
	public boolean removeComponent(int componentIndex)
	{
		List<Element> relations = getComponentRelations();
		boolean removed = (componentIndex >= 0) && (componentIndex < relations.size());
		if (removed) {
			removeElement(relations.get(componentIndex));
			touch();
		}
		return removed;
	}

	/** Removes all relation links whose target is one of the given entry ids, including components. */
	public boolean removeLinksTo(Set<String> refs)
	{
		List<Element> links = new ArrayList<Element>();
		// getElementsByTagName searches all descendants, so relations inside senses and component
		// relations are removed too, unlike the per-parent relation methods.
		NodeList relations = mElement.getElementsByTagName(LiftTag.RELATION.getTag());
		for (int i = 0; i < relations.getLength(); i++) {
			Element relation = (Element) relations.item(i);
			if (refs.contains(relation.getAttribute(ATTR_REF)))
				links.add(relation);
		}
		// Matches are collected first because the NodeList is live and would shift while removing.
		for (Element link : links)
			removeElement(link);
		if (!links.isEmpty())
			touch();
		return !links.isEmpty();
	}

	private Element createComponentRelation(LiftComponent component)
	{
		Element result = createRelation(COMPONENT_RELATION, component.getRef());
		String traitName = component.isComplexForm() ? TRAIT_COMPLEX_FORM_TYPE : TRAIT_VARIANT_TYPE;
		// With no types a single empty-valued trait is still written so the relation records
		// whether it is a complex form or a variant.
		List<String> types = component.getTypes().isEmpty() ? Collections.singletonList("") : component.getTypes();
		for (String type : types) {
			Element trait = createElement(LiftTag.TRAIT.getTag());
			trait.setAttribute(ATTR_NAME, traitName);
			trait.setAttribute(ATTR_VALUE, StringUtils.removeInvalidXmlChars(type));
			result.appendChild(trait);
		}
		return result;
	}

	private List<Element> getComponentRelations()
	{
		List<Element> result = new ArrayList<Element>();
		for (Element relation : getChildElements(mElement, LiftTag.RELATION.getTag())) {
			// The component type is compared ignoring case, consistent with
			// isStructuralRelationType lowercasing the type.
			if (COMPONENT_RELATION.equalsIgnoreCase(relation.getAttribute(ATTR_TYPE)))
				result.add(relation);
		}
		return result;
	}

	/** Replaces the type and ref of the relation at the given index. Returns true when the Dom was modified. */
	public boolean setRelation(int senseIndex, int relationIndex, String type, String ref)
	{
		boolean changed = false;
		Element parent = getEntryOrSenseElement(senseIndex);
		List<Element> relations = (parent != null) ? getEditableRelations(parent) : new ArrayList<Element>();
		String newType = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(type).trim());
		String newRef = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(ref).trim());
		if ((relationIndex >= 0) && (relationIndex < relations.size()) && !newType.isEmpty()) {
			Element relation = relations.get(relationIndex);
			if (!newType.equals(relation.getAttribute(ATTR_TYPE)) ||
					!newRef.equals(relation.getAttribute(ATTR_REF))) {
				relation.setAttribute(ATTR_TYPE, newType);
				relation.setAttribute(ATTR_REF, newRef);
				touch();
				changed = true;
			}
		}
		return changed;
	}

	/** Removes the relation at the given index. Returns true when the Dom was modified. */
	public boolean removeRelation(int senseIndex, int relationIndex)
	{
		Element parent = getEntryOrSenseElement(senseIndex);
		List<Element> relations = (parent != null) ? getEditableRelations(parent) : new ArrayList<Element>();
		boolean removed = (relationIndex >= 0) && (relationIndex < relations.size());
		if (removed) {
			removeElement(relations.get(relationIndex));
			touch();
		}
		return removed;
	}

	/** Returns the index of the relation with the given type and ref at the entry or sense level, or -1. */
	public int findRelation(int senseIndex, String type, String ref)
	{
		int result = -1;
		List<LiftRelation> relations = getRelations(senseIndex);
		for (int i = 0; (i < relations.size()) && (result < 0); i++) {
			LiftRelation relation = relations.get(i);
			if (relation.getType().equalsIgnoreCase(type) && relation.getRef().equals(ref))
				result = i;
		}
		return result;
	}

	/** Returns the ids of all senses. */
	public List<String> getSenseIds()
	{
		List<String> result = new ArrayList<String>();
		for (Element sense : getChildElements(mElement, LiftTag.SENSE.getTag()))
			result.add(sense.getAttribute(ATTR_ID));
		return result;
	}

	/** Returns the Field Works guids for all senses, falling back to their ids. */
	public List<String> getFieldWorksSenseGuids()
	{
		List<String> result = new ArrayList<String>();
		for (int senseIndex = 0; senseIndex < getSenseCount(); senseIndex++)
			result.add(getFieldWorksSenseGuid(senseIndex));
		return result;
	}

	/** Returns whether the entry is marked as deleted. */
	public boolean isDeleted()
	{
		return mElement.hasAttribute("dateDeleted");
	}

	/** Returns the entry lexeme forms (all languages) of the lexical unit. */
	public Map<String, String> getLexemeForms()
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String language : getLanguages(LiftTextKind.LEXICAL_UNIT, -1, -1)) {
			String text = getText(LiftTextPath.forEntry(mId, LiftTextKind.LEXICAL_UNIT, language));
			if (!text.isEmpty())
				result.put(language, text);
		}
		return result;
	}

	static boolean isStructuralRelationType(String type)
	{
		return STRUCTURAL_RELATION_TYPES.contains(StringUtils.nullToEmpty(type).toLowerCase());
	}

	/** Returns the entry element (senseIndex of -1) or the given sense element. */
	private Element getEntryOrSenseElement(int senseIndex)
	{
		return (senseIndex < 0) ? mElement : getSenseElement(senseIndex);
	}

	private static List<Element> getEditableRelations(Element parent)
	{
		List<Element> result = new ArrayList<Element>();
		for (Element relation : getChildElements(parent, LiftTag.RELATION.getTag())) {
			if (!isStructuralRelationType(relation.getAttribute(ATTR_TYPE)))
				result.add(relation);
		}
		return result;
	}

	/** Returns the distinct type attributes of the notes on the entry (senseIndex of -1) or sense. */
	public List<String> getNoteTypes(int senseIndex)
	{
		List<String> result = new ArrayList<String>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			for (Element note : getChildElements(parent, LiftTag.NOTE.getTag())) {
				String type = note.getAttribute(ATTR_TYPE);
				if (!result.contains(type))
					result.add(type);
			}
		}
		return result;
	}

	/** Removes the note with the given type attribute. Returns true when the Dom was modified. */
	public boolean removeNote(int senseIndex, String noteType)
	{
		Element parent = getEntryOrSenseElement(senseIndex);
		Element note = (parent != null) ? getTypedElement(parent, LiftTag.NOTE.getTag(),
				noteType) : null;
		if (note != null) {
			removeElement(note);
			touch();
		}
		return (note != null);
	}

	/** Returns the traits (name/value pairs) on the entry (senseIndex of -1) or the given sense. */
	public List<LiftTrait> getTraits(int senseIndex)
	{
		List<LiftTrait> result = new ArrayList<LiftTrait>();
		Element parent = getEntryOrSenseElement(senseIndex);
		if (parent != null) {
			for (Element trait : getChildElements(parent, LiftTag.TRAIT.getTag()))
				result.add(new LiftTrait(trait.getAttribute(ATTR_NAME),
						trait.getAttribute(ATTR_VALUE)));
		}
		return result;
	}

	/** Adds a trait to the entry or sense. Returns true when the Dom was modified. */
	public boolean addTrait(int senseIndex, String name, String value)
	{
		Element parent = getEntryOrSenseElement(senseIndex);
		boolean added = (parent != null) && StringUtils.isNotBlank(name)
				&& StringUtils.isNotBlank(value);
		if (added) {
			Element trait = createElement(LiftTag.TRAIT.getTag());
			trait.setAttribute(ATTR_NAME, StringUtils.removeInvalidXmlChars(name.trim()));
			trait.setAttribute(ATTR_VALUE, StringUtils.removeInvalidXmlChars(value.trim()));
			Element ref = getLastChildElement(parent, LiftTag.TRAIT.getTag());
			if (ref == null)
				ref = getLastChildElement(parent, (senseIndex < 0) ? ENTRY_HEAD_TAGS :
						SENSE_BEFORE_PICTURE_TAGS);
			insertAfter(parent, trait, ref);
			touch();
		}
		return added;
	}

	/**
	 * Sets the value of the trait at the given index. An empty value removes the trait.
	 * Returns true when the Dom was modified.
	 */
	public boolean setTraitValue(int senseIndex, int traitIndex, String value)
	{
		boolean changed = false;
		Element parent = getEntryOrSenseElement(senseIndex);
		Element trait = (parent != null) ? getChildElement(parent, LiftTag.TRAIT.getTag(),
				traitIndex) : null;
		String newValue = StringUtils.removeInvalidXmlChars(StringUtils.nullToEmpty(value).trim());
		// Comparing against the cleaned value means whitespace-only differences do not count as
		// changes.
		if ((trait != null) && !newValue.equals(trait.getAttribute(ATTR_VALUE))) {
			if (newValue.isEmpty())
				removeElement(trait);
			else
				trait.setAttribute(ATTR_VALUE, newValue);
			touch();
			changed = true;
		}
		return changed;
	}

	/** Removes the trait at the given index from the entry or sense. Returns true when the Dom was modified. */
	public boolean removeTrait(int senseIndex, int traitIndex)
	{
		Element parent = getEntryOrSenseElement(senseIndex);
		Element trait = (parent != null) ? getChildElement(parent, LiftTag.TRAIT.getTag(),
				traitIndex) : null;
		if (trait != null) {
			removeElement(trait);
			touch();
		}
		return (trait != null);
	}

	/**
	 * Returns the concatenated text of the entire entry.
	 */
	public String getAllText()
	{
		return mElement.getTextContent();
	}

	/**
	 * Returns the child elements of the entry, its senses and examples that are not among the
	 * edited tags, keyed by element name with their counts.
	 */
	public Map<String, Integer> getOtherElementCounts()
	{
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		addOtherElements(mElement, ENTRY_EDITED_TAGS, result);
		for (Element sense : getChildElements(mElement, LiftTag.SENSE.getTag())) {
			addOtherElements(sense, SENSE_EDITED_TAGS, result);
			for (Element example : getChildElements(sense, LiftTag.EXAMPLE.getTag()))
				addOtherElements(example, EXAMPLE_EDITED_TAGS, result);
		}
		return result;
	}

	private static void addOtherElements(Element parent, List<String> editedTags,
			Map<String, Integer> counts)
	{
		for (Element child : getChildElements(parent, null)) {
			String tag = child.getNodeName();
			if (!editedTags.contains(tag))
				counts.merge(tag, 1, Integer::sum);
		}
	}

	/**
	 * Returns a summary of the entry. The headword prefers the citation form, then the lexical unit,
	 * in the headword language before any other language; the gloss falls back to the definition.
	 */
	public LiftEntrySummary getSummary(String headwordLang, String glossLang)
	{
		String headword = getText(LiftTextPath.forEntry(mId, LiftTextKind.CITATION, headwordLang));
		if (StringUtils.isBlank(headword))
			headword = getText(LiftTextPath.forEntry(mId, LiftTextKind.LEXICAL_UNIT, headwordLang));
		if (StringUtils.isBlank(headword))
			headword = getFirstText(LiftTextKind.CITATION);
		if (StringUtils.isBlank(headword))
			headword = getFirstText(LiftTextKind.LEXICAL_UNIT);
		String gloss = "";
		// Gloss and definition are only looked up when a sense exists, since both are read from
		// the first sense.
		if (getSenseCount() > 0) {
			gloss = getText(LiftTextPath.forSense(mId, LiftTextKind.GLOSS, 0, glossLang));
			if (StringUtils.isBlank(gloss))
				gloss = getFirstText(LiftTextKind.GLOSS);
			if (StringUtils.isBlank(gloss))
				gloss = getFirstText(LiftTextKind.DEFINITION);
		}
		// getPartOfSpeech(0) returns an empty string when there is no sense.
		return new LiftEntrySummary(mId, headword, getHomonymOrder(), gloss, getPartOfSpeech(0));
	}

	/** Returns the first non-blank text found for the kind in any language (first sense for sense kinds). */
	private String getFirstText(LiftTextKind kind)
	{
		String result = "";
		// Sense kinds use the first sense and example kinds are ignored via exampleIndex -1;
		// languages are tried in document order.
		for (String lang : getLanguages(kind, 0, -1)) {
			result = getText(createPath(kind, 0, -1, null, lang));
			if (StringUtils.isNotBlank(result))
				break;
		}
		return result;
	}

	/** Creates the path of the given kind for forms, notes, fields and variants. */
	private LiftTextPath createPath(LiftTextKind kind, int senseIndex, int exampleIndex,
			String fieldType, String lang)
	{
		LiftTextPath result;
		if (kind.isField())
			result = LiftTextPath.forField(mId, kind, senseIndex, exampleIndex, fieldType, lang);
		else if (kind.isNote())
			result = LiftTextPath.forNote(mId, kind, senseIndex, fieldType, lang);
		else if (kind == LiftTextKind.VARIANT)
			result = LiftTextPath.forVariant(mId, exampleIndex, lang);
		else if (kind.isEntryLevel())
			result = LiftTextPath.forEntry(mId, kind, lang);
		else if (kind.isExampleLevel())
			result = LiftTextPath.forExample(mId, kind, senseIndex, exampleIndex, lang);
		else
			result = LiftTextPath.forSense(mId, kind, senseIndex, lang);
		return result;
	}

	/** Sets the dateModified attribute to the current UTC timestamp (only to be called on an actual modification). */
	private void touch()
	{
		mElement.setAttribute(ATTR_DATE_MODIFIED, getTimestamp());
	}

	/** Returns the current UTC time as an ISO-8601 string (second precision). */
	static String getTimestamp()
	{
		// Truncating to seconds keeps the ISO-8601 output free of fractions, e.g.
		// 2000-01-01T00:00:00Z rather than with milliseconds.
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private Element getSenseElement(int senseIndex)
	{
		return getChildElement(mElement, LiftTag.SENSE.getTag(), senseIndex);
	}

	private Element getExampleElement(int senseIndex, int exampleIndex)
	{
		Element sense = getSenseElement(senseIndex);
		return (sense != null) ? getChildElement(sense, LiftTag.EXAMPLE.getTag(), exampleIndex) : null;
	}

	/** Returns the tag of the form element for the kind: gloss for glosses, form otherwise. */
	private static String getFormTag(LiftTextKind kind)
	{
		// Glosses store their text in gloss elements directly under the sense; all other kinds use
		// form elements.
		return (kind == LiftTextKind.GLOSS) ? LiftTag.GLOSS.getTag() : LiftTag.FORM.getTag();
	}

	/** Returns the element that contains (or should contain) the forms for the path kind. */
	private Element findContainer(LiftTextPath path, boolean create)
	{
		Element result = null;
		switch (path.getKind()) {
		case LEXICAL_UNIT :
			result = getFirstChildElement(mElement, LiftTag.LEXICAL_UNIT.getTag());
			if ((result == null) && create) {
				result = createElement(LiftTag.LEXICAL_UNIT.getTag());
				// A null reference makes the lexical unit the first child element of the entry.
				insertAfter(mElement, result, null);
			}
			break;
		case CITATION :
			result = getFirstChildElement(mElement, LiftTag.CITATION.getTag());
			if ((result == null) && create) {
				result = createElement(LiftTag.CITATION.getTag());
				Element lexicalUnit = getFirstChildElement(mElement, LiftTag.LEXICAL_UNIT.getTag());
				insertAfter(mElement, result, lexicalUnit);
			}
			break;
		case PRONUNCIATION :
			result = getFirstChildElement(mElement, LiftTag.PRONUNCIATION.getTag());
			if ((result == null) && create)
				result = createPronunciationElement();
			break;
		case GLOSS :
			// Glosses are direct children of the sense, so the sense itself is the container and
			// is never created here.
			result = getSenseElement(path.getSenseIndex());
			break;
		case DEFINITION :
		{
			Element sense = getSenseElement(path.getSenseIndex());
			if (sense != null) {
				result = getFirstChildElement(sense, LiftTag.DEFINITION.getTag());
				if ((result == null) && create) {
					result = createElement(LiftTag.DEFINITION.getTag());
					Element ref = getLastChildElement(sense, LiftTag.GLOSS.getTag());
					if (ref == null)
						ref = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
					insertAfter(sense, result, ref);
				}
			}
			break;
		}
		case REVERSAL :
		{
			Element sense = getSenseElement(path.getSenseIndex());
			if (sense != null) {
				result = getFirstChildElement(sense, LiftTag.REVERSAL.getTag());
				if ((result == null) && create) {
					result = createElement(LiftTag.REVERSAL.getTag());
					Element ref = getFirstChildElement(sense, LiftTag.DEFINITION.getTag());
					if (ref == null)
						ref = getLastChildElement(sense, LiftTag.GLOSS.getTag());
					if (ref == null)
						ref = getFirstChildElement(sense, LiftTag.GRAMMATICAL_INFO.getTag());
					insertAfter(sense, result, ref);
				}
			}
			break;
		}
		case EXAMPLE :
			result = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
			break;
		case VARIANT :
			result = getChildElement(mElement, LiftTag.VARIANT.getTag(), path.getVariantIndex());
			break;
			case TRANSLATION :
			{
				Element example = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
				if (example != null) {
					result = getFirstChildElement(example, LiftTag.TRANSLATION.getTag());
					if ((result == null) && create) {
						result = createElement(LiftTag.TRANSLATION.getTag());
						insertAfter(example, result, getLastChildElement(example, LiftTag.FORM.getTag()));
					}
				}
				break;
			}
			case ENTRY_FIELD :
			case SENSE_FIELD :
			case EXAMPLE_FIELD :
			{
				Element parent = getFieldParent(path);
				if (parent != null) {
					result = getTypedElement(parent, LiftTag.FIELD.getTag(), path.getFieldType());
					if ((result == null) && create) {
						result = createElement(LiftTag.FIELD.getTag());
						result.setAttribute(ATTR_TYPE, path.getFieldType());
						// The field type is set before insertion so later lookups by type find the
						// new field.
						insertAfter(parent, result, getFieldInsertionPoint(parent, path.getKind()));
					}
				}
				break;
			}
			case ENTRY_NOTE :
			case SENSE_NOTE :
			{
				Element parent = getEntryOrSenseElement(path.getSenseIndex());
				if (parent != null) {
					result = getTypedElement(parent, LiftTag.NOTE.getTag(), path.getFieldType());
					if ((result == null) && create) {
						result = createElement(LiftTag.NOTE.getTag());
						// A blank note type leaves the attribute absent, which getTypedElement
						// matches as an empty type.
						if (StringUtils.isNotBlank(path.getFieldType()))
							result.setAttribute(ATTR_TYPE, path.getFieldType());
						insertAfter(parent, result, getNoteInsertionPoint(parent, path.getKind()));
					}
				}
				break;
			}
			default :
				break;
			}
		return result;
	}

	private static Element getNoteInsertionPoint(Element parent, LiftTextKind kind)
	{
		Element result = getLastChildElement(parent, LiftTag.NOTE.getTag());
		if (result == null) {
			// Sense notes are placed before examples; entry notes go after the senses or, without
			// senses, after the head elements.
			if (kind == LiftTextKind.SENSE_NOTE)
				result = getLastChildElement(parent, SENSE_BEFORE_EXAMPLE_TAGS);
			else {
				result = getLastChildElement(parent, LiftTag.SENSE.getTag());
				if (result == null)
					result = getLastChildElement(parent, ENTRY_HEAD_TAGS);
			}
		}
		return result;
	}

	private Element getFieldParent(LiftTextPath path)
	{
		Element result;
		switch (path.getKind()) {
		case SENSE_FIELD :
			result = getSenseElement(path.getSenseIndex());
			break;
		case EXAMPLE_FIELD :
			result = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
			break;
		default :
			result = mElement;
			break;
		}
		return result;
	}

	private static Element getTypedElement(Element parent, String tag, String type)
	{
		Element result = null;
		for (Element element : getChildElements(parent, tag)) {
			// A null type is treated as empty, matching elements that have no type attribute
			// because getAttribute returns an empty string for them.
			if (element.getAttribute(ATTR_TYPE).equals(StringUtils.nullToEmpty(type))) {
				result = element;
				break;
			}
		}
		return result;
	}

	private static Element getFieldInsertionPoint(Element parent, LiftTextKind kind)
	{
		Element result = getLastChildElement(parent, LiftTag.FIELD.getTag());
		if (result == null) {
			switch (kind) {
			case SENSE_FIELD :
				result = getLastChildElement(parent, SENSE_BEFORE_PICTURE_TAGS);
				break;
			case EXAMPLE_FIELD :
				result = getLastChildElement(parent, Arrays.asList(LiftTag.FORM.getTag(),
						LiftTag.TRANSLATION.getTag()));
				break;
			default :
				result = getLastChildElement(parent, LiftTag.SENSE.getTag());
				if (result == null)
					result = getLastChildElement(parent, ENTRY_HEAD_TAGS);
				break;
			}
		}
		return result;
	}

	/** Returns the form element for the path, or null when absent. */
	private Element findFormElement(LiftTextPath path)
	{
		Element container = findContainer(path, false);
		return (container != null) ? getChildElementWithLang(container, getFormTag(path.getKind()),
				path.getLanguage()) : null;
	}

	private Element getTranslationElement(LiftTextPath path)
	{
		Element example = getExampleElement(path.getSenseIndex(), path.getExampleIndex());
		return (example != null) ? getFirstChildElement(example, LiftTag.TRANSLATION.getTag()) : null;
	}

	/** Marks the form of a new example or of its translation with the Field Works object guid and field name. */
	private void setFieldWorksTextTarget(LiftTextPath path)
	{
		Element form = findFormElement(path);
		if ((form != null) && (path.getKind() == LiftTextKind.EXAMPLE) &&
				isNewExample(path.getSenseIndex(), path.getExampleIndex())) {
			form.setAttribute(ATTR_FIELDWORKS_OBJECT_GUID, getFieldWorksExampleGuid(path.getSenseIndex(),
					path.getExampleIndex()));
			form.setAttribute(ATTR_FIELDWORKS_FIELD, "Example");
		} else if ((form != null) && (path.getKind() == LiftTextKind.TRANSLATION) &&
				isNewExample(path.getSenseIndex(), path.getExampleIndex())) {
			Element translation = getTranslationElement(path);
			// A translation guid is created once and reused, so every language form of the same
			// translation carries the same object guid.
			if ((translation != null) && translation.getAttribute(ATTR_FIELDWORKS_OBJECT_GUID).isEmpty())
				translation.setAttribute(ATTR_FIELDWORKS_OBJECT_GUID, java.util.UUID.randomUUID().toString());
			if (translation != null) {
				form.setAttribute(ATTR_FIELDWORKS_OBJECT_GUID,
						translation.getAttribute(ATTR_FIELDWORKS_OBJECT_GUID));
				form.setAttribute(ATTR_FIELDWORKS_FIELD, "Translation");
			}
		}
	}

	/** Returns the first text element of the form, or null when absent. */
	private Element findTextElement(LiftTextPath path)
	{
		Element form = findFormElement(path);
		return (form != null) ? getFirstChildElement(form, LiftTag.TEXT.getTag()) : null;
	}

	/** Returns the first text element of the form, creating missing ancestors as needed. */
	private Element getOrCreateTextElement(LiftTextPath path)
	{
		Element result = null;
		Element container = findContainer(path, true);
		if (container != null) {
			String formTag = getFormTag(path.getKind());
			Element form = getChildElementWithLang(container, formTag, path.getLanguage());
			if (form == null) {
				form = createElement(formTag);
				form.setAttribute("lang", path.getLanguage());
				Element ref = getLastChildElement(container, formTag);
				// The first gloss goes after grammatical-info, since the gloss container is the
				// sense itself and a null reference would place it ahead of it.
				if ((ref == null) && (path.getKind() == LiftTextKind.GLOSS))
					ref = getFirstChildElement(container, LiftTag.GRAMMATICAL_INFO.getTag());
				insertAfter(container, form, ref);
			}
			result = getFirstChildElement(form, LiftTag.TEXT.getTag());
			if (result == null) {
				result = createElement(LiftTag.TEXT.getTag());
				form.appendChild(result);
			}
		}
		return result;
	}

	/** Removes the form element at the path, then removable container elements once empty. */
	private boolean removeText(LiftTextPath path)
	{
		boolean removed = false;
		Element form = findFormElement(path);
		if (form != null) {
			Element container = (Element) form.getParentNode();
			removeElement(form);
			removed = true;
			LiftTextKind kind = path.getKind();
			// Lexical units, senses, examples, variants and gloss containers are kept even when
			// empty; only these wrapper elements and typed fields or notes are removed with their
			// last child.
			boolean isRemovableContainer = (kind == LiftTextKind.CITATION)
					|| (kind == LiftTextKind.PRONUNCIATION) || (kind == LiftTextKind.DEFINITION)
					|| (kind == LiftTextKind.REVERSAL) || (kind == LiftTextKind.TRANSLATION)
					|| kind.hasType();
			// A null tag checks for any remaining child element, so a container still holding
			// other forms or content stays.
			if (isRemovableContainer && (getFirstChildElement(container, null) == null))
				removeElement(container);
		}
		return removed;
	}

	/** Creates a new element in the LIFT document. */
	private Element createElement(String tag)
	{
		return mElement.getOwnerDocument().createElement(tag);
	}

	/** Replaces the content of the element with the given text, removing any child nodes. */
	private static void replaceContent(Element element, String text)
	{
		// All children are removed, including inline formatting elements, so the result holds only
		// plain text.
		while (element.getFirstChild() != null)
			element.removeChild(element.getFirstChild());
		element.appendChild(element.getOwnerDocument().createTextNode(text));
	}

	/**
	 * Inserts the element into the parent directly after the reference element, or before the first
	 * child element when the reference is null. A copy of the whitespace preceding the reference
	 * (or first child) element is added so that the inserted element keeps the file layout.
	 */
	private static void insertAfter(Element parent, Element newElement, Element ref)
	{
		Document doc = parent.getOwnerDocument();
		if (ref != null) {
			// The copied indent is inserted first, so the new element follows its own whitespace
			// just as the reference does, keeping each element on its own indented line.
			Node indent = getPrecedingWhitespace(ref);
			Node next = ref.getNextSibling();
			if (indent != null)
				parent.insertBefore(doc.createTextNode(indent.getNodeValue()), next);
			parent.insertBefore(newElement, next);
		} else {
			Element first = getFirstChildElement(parent, null);
			if (first != null) {
				// The indent is read before inserting, because afterwards the whitespace before
				// first would still be the old one and the new element would land ahead of it
				// without indentation; copying it between the two restores one indent per element.
				Node indent = getPrecedingWhitespace(first);
				parent.insertBefore(newElement, first);
				if (indent != null)
					parent.insertBefore(doc.createTextNode(indent.getNodeValue()), first);
			} else {
				parent.appendChild(newElement);
			}
		}
	}

	/** Removes the element and the whitespace text node that introduces its indentation. */
	private static void removeElement(Element element)
	{
		if (element != null) {
			Node parent = element.getParentNode();
			// Removing the leading whitespace with the element avoids leaving a blank line behind;
			// the trailing whitespace belongs to the next sibling and stays.
			Node indent = getPrecedingWhitespace(element);
			if (indent != null)
				parent.removeChild(indent);
			parent.removeChild(element);
		}
	}

	/** Returns the text node preceding the node when it only contains whitespace. */
	private static Node getPrecedingWhitespace(Node node)
	{
		Node prev = node.getPreviousSibling();
		// Only a whitespace-only text node counts, so text content or comments before the element
		// are never removed or copied as indentation.
		boolean isWhitespace = (prev != null) && (prev.getNodeType() == Node.TEXT_NODE) &&
				prev.getNodeValue().trim().isEmpty();
		return isWhitespace ? prev : null;
	}

	/** Returns all direct child elements with the given tag (all child elements when the tag is null). */
	static List<Element> getChildElements(Element parent, String tag)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children are returned, in document order; nested elements with the same
			// tag are ignored.
			if ((child.getNodeType() == Node.ELEMENT_NODE) && ((tag == null) || tag.equals(child.getNodeName())))
				result.add((Element) child);
		}
		return result;
	}

	/** Returns the nth direct child element with the given tag, or null when absent. */
	private static Element getChildElement(Element parent, String tag, int index)
	{
		List<Element> children = getChildElements(parent, tag);
		// Negative or too large indexes return null rather than throwing, which callers use to
		// validate indexes.
		return ((index >= 0) && (index < children.size())) ? children.get(index) : null;
	}

	/** Returns the first direct child element with the given tag, or null when absent. */
	private static Element getFirstChildElement(Element parent, String tag)
	{
		return getChildElement(parent, tag, 0);
	}

	/** Returns the last direct child element with the given tag, or null when absent. */
	private static Element getLastChildElement(Element parent, String tag)
	{
		List<Element> children = getChildElements(parent, tag);
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	/** Returns the last direct child element with one of the given tags, or null when absent. */
	private static Element getLastChildElement(Element parent, List<String> tags)
	{
		Element result = null;
		// The last match in document order wins, whatever the order of the tags in the list.
		for (Element child : getChildElements(parent, null)) {
			if (tags.contains(child.getNodeName()))
				result = child;
		}
		return result;
	}

	/** Returns the direct child element with the given tag and lang attribute, or null when absent. */
	private static Element getChildElementWithLang(Element parent, String tag, String lang)
	{
		Element result = null;
		for (Element child : getChildElements(parent, tag)) {
			if (child.getAttribute("lang").equals(lang)) {
				result = child;
				break;
			}
		}
		return result;
	}
}
