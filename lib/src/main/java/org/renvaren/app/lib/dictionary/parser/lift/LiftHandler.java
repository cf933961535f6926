/*
 * Builds a Lexicon in memory from the SAX events of a LIFT dictionary file. onStartElement and
 * onEndElement keep a window of the current tag and its three nearest enclosing tags, with deeper
 * tags on a stack. They also open and close "current" entry, sense, example, note, relation,
 * variant and custom-field objects that later text is attached to. Text from text elements and any
 * nested spans builds up in mTextValue and is routed, when the text element closes, by its parent
 * and grandparent tags. setLexicon must be called before parsing because nearly every step reads
 * mLexicon, and subentry links are resolved only in endDocument, once every entry exists.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.FieldConfigList;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.CustomField;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Image;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.MultiText;
import org.renvaren.app.lib.dictionary.lexicon.Note;
import org.renvaren.app.lib.dictionary.lexicon.Pronunciation;
import org.renvaren.app.lib.dictionary.lexicon.Relation;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.SubEntryRelation;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.renvaren.app.lib.dictionary.lexicon.TraitNames;
import org.renvaren.app.lib.dictionary.lexicon.Variant;
import org.xml.sax.Attributes;

/**
 * Relies on the XmlHandler base class for the element value passed to onEndElement and for
 * getElementValue, clearElementValue and getStartElement.
 */
public class LiftHandler extends XmlHandler {
	private Lexicon mLexicon;
	private FieldConfigList mUsedFields;
    /**
     * Only when true does endTextElement register text in audio writing systems as audio clip
     * filenames.
     */
    private boolean mIsNewApp = false;
    /**
     * Reset to empty at each text start; spans append their markup and inner text into it so
     * inline formatting survives.
     */
    private String mTextValue = null;
	private Entry mCurrentEntry = null;
	private Sense mCurrentSense = null;
	private Example mCurrentExample = null;
	private Relation mCurrentRelation = null;
	private Note mCurrentNote = null;
	private MultiText mCurrentReversal = null;
	private Pronunciation mCurrentPronunciation = null;
	private Variant mCurrentVariant = null;
	private CustomField mCurrentCustomField = null;
	/**
	 * True while inside a "fieldworks-reference" field of an example, so its form text becomes the
	 * example's reference instead of a custom field.
	 */
	private boolean mCurrentExampleReferenceField;
	/**
	 * Set by the latest form or gloss element and used as the language for every text stored until
	 * the next one.
	 */
	private WritingSystem mCurrentLang = null;
	/**
	 * Senses seen in the current entry, reset at each entry start; drives sense numbering and
	 * whether entry-level fields go before or after the senses.
	 */
	private int mSensesAdded = 0;
	private LiftTag mCurrentLiftTag = LiftTag.NONE;
	private LiftTag mParentLiftTag = LiftTag.NONE;
	private LiftTag mGrandparentLiftTag = LiftTag.NONE;
	private LiftTag mGrGrandparentLiftTag = LiftTag.NONE;
	/**
	 * Holds tags displaced beyond the great-grandparent; one push per start and one pop per end
	 * restore the window exactly. For entry/sense/gloss/text, at the text start the window is
	 * TEXT, GLOSS, SENSE, ENTRY.
	 */
	private final Deque<LiftTag> mOuterLiftTags = new ArrayDeque<LiftTag>();
	/**
	 * Collected during parsing and linked in processSubEntries, because the referenced entry may
	 * appear later in the file.
	 */
	private final List<SubEntryRelation> mSubEntryRelations;
	/**
	 * Resolved on the first audio text and reused for every later clip.
	 */
	private String mAudioSourceId = null;

	public LiftHandler() {
		mSubEntryRelations = new ArrayList<SubEntryRelation>();
	}
	
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		// Shifts the window down one level before classifying the new tag, so handlers below see
		// this element's parent in mParentLiftTag.
		mOuterLiftTags.push(mGrGrandparentLiftTag);
		mGrGrandparentLiftTag = mGrandparentLiftTag;
		mGrandparentLiftTag = mParentLiftTag;
		mParentLiftTag = mCurrentLiftTag;
		mCurrentLiftTag = LiftTag.fromString(tag);
		switch (mCurrentLiftTag) {
		case ENTRY:
			startEntryElement(attributes);
			break;
		case SENSE:
			startSenseElement(attributes);
			break;
		case EXAMPLE:
			startExampleElement();
			break;
		case FIELD:
			// Custom fields outside a live entry are ignored.
			if (mCurrentEntry != null)
				startCustomFieldElement(attributes);
			break;
		case FORM:
			startFormElement(attributes);
			break;
		case GLOSS:
			startGlossElement(attributes);
			break;
		case GRAMMATICAL_INFO:
			// Inside a reversal, grammatical-info describes the reversal, not the sense, so the
			// part of speech is set only outside one.
			if (mCurrentSense != null && mCurrentReversal == null) {
				String attr = attributes.getValue("value");
				if (attr != null)
					mCurrentSense.setPartOfSpeech(attr);
			}
			break;
		case MAIN_ENTRY:
			{
				String attr = attributes.getValue("id");
				if (attr != null) {
					int entryId = StringUtils.getIntFromString(attr);
					// A main-entry element outside a live entry, or inside a deleted or already
					// loaded one, is ignored.
					if (mCurrentEntry != null)
						mCurrentEntry.setIndexOfSubEntrysMainEntry(entryId);
				}
			}
			break;
		case MEDIA:
			{
				String attr = attributes.getValue("href");
				if (attr != null) {
					// Only the file name is kept, with the path stripped; an open example takes
					// the media before an open pronunciation.
					String filename = StringUtils.filenameWithoutPath(attr);
					if (mCurrentExample != null)
						mCurrentExample.getMedia().add(filename);
					else if (mCurrentPronunciation != null)
						mCurrentPronunciation.getMedia().add(filename);
				}
			}
			break;
		case ILLUSTRATION:
			{
				String attr = attributes.getValue("href");
				if (attr != null) {
					List<Field> fields = getCurrentFields();
					if (fields != null)
						fields.add(new Image(attr));
				}
			}
			break;
		case NOTE:
			{
				String attr = attributes.getValue("type");
				if (attr != null) {
					List<Field> fields = getCurrentFields();
					if (fields != null) {
						// The note becomes current so that its form text is added to it when each
						// text element ends; a note without a type is dropped.
						mCurrentNote = new Note(attr);
						fields.add(mCurrentNote);
						addToUsedFields(FieldType.NOTE, attr);
					}
				}
			}
			break;
		case PRONUNCIATION:
			mCurrentPronunciation = new Pronunciation();
			// getCurrentFields can return null when there is no current entry or sense, and the
			// pronunciation is then not added.
			if (getCurrentFields() != null)
				getCurrentFields().add(mCurrentPronunciation);
			break;
		case RELATION:
			startRelationElement(attributes);
			break;
		case REVERSAL:
			if (mCurrentSense != null)
				mCurrentReversal = mCurrentSense.getReversals();
			break;
		case TRAIT:
			startTraitElement(attributes);
			break;
		case TEXT:
			// Starting from empty keeps text from a previous element out of this one.
			mTextValue = "";
			break;
		case SPAN:
			{
				String attrbName = "class";
				String attr = attributes.getValue(attrbName);
				if (attr == null) {
					attrbName = "lang";
					attr = attributes.getValue(attrbName);
				}
				// The element value is cleared at every start tag, so the text read before the
				// span is moved into mTextValue here, followed by the span's own start tag.
				mTextValue = mTextValue + getElementValue() + getStartElement("span", attributes);
			}
			break;
		case VARIANT:
			startVariantElement();
			break;
		default:
			break;
		}
		clearElementValue();
	}

	/**
	 * An "l" attribute is a numeric index into the lexicon's writing systems; otherwise the "lang"
	 * code is looked up or registered. If neither applies, a blank code gives null, and a code met
	 * outside an entry and outside lexical-unit, citation or example leaves mCurrentLang
	 * unchanged.
	 */
	private void startFormElement(Attributes attributes) {
		String langS = attributes.getValue("l");
		if (StringUtils.isNotBlank(langS))
			mCurrentLang = getCurrentLangFromLangIndex(langS);
		else {
			String lang = attributes.getValue("lang");
			if (StringUtils.isNotBlank(lang)) {
				// Forms of lexical units, citations and examples are vernacular text, so their
				// language is created as vernacular or promoted to vernacular.
				if (mParentLiftTag == LiftTag.LEXICAL_UNIT || mParentLiftTag == LiftTag.CITATION
						|| mParentLiftTag == LiftTag.EXAMPLE) {
					mCurrentLang = mLexicon.getWritingSystem(lang);
					if (mCurrentLang == null)
						mCurrentLang = mLexicon.addOrGetWritingSystem(lang, WritingSystemType.VERNACULAR);
					else if (!mCurrentLang.isVernacular())
						mLexicon.makeVernacular(mCurrentLang);
				} else if (mCurrentEntry != null) {
					mCurrentLang = mLexicon.addOrGetWritingSystem(lang, WritingSystemType.GLOSS);
					if ((!mCurrentLang.isGloss() && mParentLiftTag == LiftTag.TRANSLATION) || mParentLiftTag == LiftTag.REVERSAL)
						mCurrentLang.addType(WritingSystemType.GLOSS);
				}
			} else
				mCurrentLang = null;
		}
	}

	/**
	 * A gloss language given by code is always marked as used for glosses and given the gloss
	 * type.
	 */
	private void startGlossElement(Attributes attributes) {
		String langS = attributes.getValue("l");
		if (StringUtils.isNotBlank(langS))
			mCurrentLang = getCurrentLangFromLangIndex(langS);
		else {
			String attr = attributes.getValue("lang");
			if (StringUtils.isNotBlank(attr)) {
				mCurrentLang = mLexicon.addOrGetWritingSystem(attr, WritingSystemType.GLOSS);
				mCurrentLang.setIsUsedForGloss(true);
				if (!mCurrentLang.isGloss())
					mCurrentLang.addType(WritingSystemType.GLOSS);
			} else
				mCurrentLang = null;
		}
	}

	/**
	 * The trait goes to the object that directly encloses it, judged by mParentLiftTag; traits
	 * lacking a name or value are dropped. Under relations, complex-form and variant types are
	 * recorded as used fields, and under variants, paradigm values are.
	 */
	private void startTraitElement(Attributes attributes) {
		String traitName = attributes.getValue("name");
		String traitValue = attributes.getValue("value");
		if (traitName != null && traitValue != null) {
			Trait trait = new Trait(traitName, traitValue);
			if (mParentLiftTag == LiftTag.ENTRY && mCurrentEntry != null) {
				mCurrentEntry.getTraits().add(trait);
				addEntryOrSenseTraitToBuilderLists(trait);
			} else if (mParentLiftTag == LiftTag.SENSE && mCurrentSense != null) {
				mCurrentSense.getTraits().add(trait);
				addEntryOrSenseTraitToBuilderLists(trait);
			} else if (mParentLiftTag == LiftTag.RELATION && mCurrentRelation != null) {
				mCurrentRelation.getTraits().add(trait);
				if (trait.hasValue()) {
					if (traitName.equalsIgnoreCase("complex-form-type"))
						addToUsedFields(FieldType.COMPLEX, trait.getValue());
					else if (traitName.equalsIgnoreCase("variant-type"))
						addToUsedFields(FieldType.VARIANT, trait.getValue());
				}
			} else if (mParentLiftTag == LiftTag.VARIANT && mCurrentVariant != null) {
				mCurrentVariant.getTraits().add(trait);
				if (trait.hasValue() && traitName.equalsIgnoreCase("paradigm"))
					addToUsedFields(FieldType.VARIANT, trait.getValue());
			}
		}
	}

	/**
	 * Only in app-builder mode: "do-not-publish-in" values become publication names, and other
	 * displayable trait names become used trait fields.
	 */
	private void addEntryOrSenseTraitToBuilderLists(Trait trait) {
		if (mLexicon.isAppBuilder() && trait.hasValue()) {
			if ("do-not-publish-in".equalsIgnoreCase(trait.getName()))
				mLexicon.addPublicationName(trait.getValue());
			else if (TraitNames.isDisplayable(trait.getName()))
				addToUsedFields(FieldType.TRAIT, trait.getName());
		}
	}

	/**
	 * For example "2" selects the third writing system in the lexicon's list; a non-numeric value
	 * gives null.
	 */
	private WritingSystem getCurrentLangFromLangIndex(String langS) {
		WritingSystem ws = null;
		try {
			int langIndex = Integer.parseInt(langS);
			ws = mLexicon.getWritingSystems().get(langIndex);
		} catch(NumberFormatException nfe) {}
		return ws;
	}

	/**
	 * Used fields are recorded only for the app builder; the list comes from the lexicon's config
	 * in setLexicon.
	 */
	private void addToUsedFields(FieldType type, String name) {
		if (mLexicon.isAppBuilder())
			mUsedFields.add(type, name);
	}

	private void startEntryElement(Attributes attributes) {
		String attr = attributes.getValue("dateDeleted");
		// An entry with a non-blank dateDeleted is skipped: mCurrentEntry stays null from the
		// previous entry's end, so its children attach nowhere, and mSensesAdded is not reset.
		if (StringUtils.isBlank(attr)) {
			String id = attributes.getValue("id");
			// A positive numeric id such as "12" looks up a pre-existing entry with index 12. A
			// not-yet-loaded one is reused and its lexical name cleared for refilling, an already
			// loaded one makes the element ignored, and no match adds a new entry.
			if (StringUtils.isPositiveInteger(id)) {
				int index = Integer.parseInt(id);
				mCurrentEntry = mLexicon.getEntryByEntryIndex(index);
			} else
				mCurrentEntry = null;
			if (mCurrentEntry == null)
				mCurrentEntry = mLexicon.addEntry(id);
			else if (mCurrentEntry.isLoaded())
				mCurrentEntry = null;
			else {
				mCurrentEntry.setId(id);
				mCurrentEntry.getLexicalName().clear();
			}
			if (mCurrentEntry != null) {
				attr = attributes.getValue("guid");
				// The guid attribute is trimmed and lowercased; without one the guid is derived
				// from the id.
				String guid = (StringUtils.isNotBlank(attr)) ? attr.trim().toLowerCase(Locale.ROOT) : Entry.extractGuidFromId(id);
				if (StringUtils.isNotBlank(guid))
					mCurrentEntry.setGuid(guid);
				attr = attributes.getValue("order");
				if (attr != null) {
					// A non-numeric order parses to 0, so only orders of 1 or more set a homonym
					// index.
					int order = StringUtils.parseToInt(attr, 0);
					if (order > 0)
						mCurrentEntry.setHomonymIndex(order);
				}
			}
			mSensesAdded = 0;
		}
	}

	/**
	 * The n-th sense element reuses the entry's n-th existing sense, with its fields cleared, or
	 * else adds a new sense to both the entry and the lexicon. A lone sense stays unnumbered; for
	 * three senses the numbers become "1", "2", "3", the first being set once a second sense
	 * starts.
	 */
	private void startSenseElement(Attributes attributes) {
		if (mCurrentEntry != null) {
			if (mSensesAdded > 0) {
				// change first sense to have a sense number
				mCurrentEntry.getSense(0).setSenseNumber("1");
			}
			if (mCurrentEntry.getSenses().size() > mSensesAdded) {
				mCurrentSense = mCurrentEntry.getSense(mSensesAdded);
				mCurrentSense.getFields().clear();
			} else {
				mCurrentSense = mCurrentEntry.addSense();
				mLexicon.getSenses().add(mCurrentSense);
			}
			String attr = attributes.getValue("id");
			if (attr != null) {
				mCurrentSense.setId(attr);
			}
			mSensesAdded++;
			if (mSensesAdded > 1) {
				mCurrentSense.setSenseNumber(Integer.toString(mSensesAdded));
			}
		}
	}

	private void startExampleElement() {
		if (mCurrentSense != null)
			mCurrentExample = mCurrentSense.addExample();
	}

	/**
	 * Inside an example a "fieldworks-reference" field only sets the flag; other typed fields
	 * become custom fields in the current field list, and untyped ones are ignored.
	 */
	private void startCustomFieldElement(Attributes attributes) {
		String type = attributes.getValue("type");
		if (mCurrentExample != null && "fieldworks-reference".equals(type)) {
			mCurrentExampleReferenceField = true;
		} else if (type != null) {
			List<Field> fields = getCurrentFields();
			if (fields != null) {
				mCurrentCustomField = new CustomField(type);
				getCurrentFields().add(mCurrentCustomField);
				addToUsedFields(FieldType.CUSTOM_FIELD, type);
			}
		}
	}

	/**
	 * For "subentry" the current entry is the main entry and ref names the subentry (direction 1).
	 * For "_component-lexeme" the current entry is the subentry and ref names the main entry
	 * (direction 2). Both are linked at document end, while other types become plain relations
	 * recorded as used fields.
	 */
	private void startRelationElement(Attributes attributes) {
		String relType = attributes.getValue("type");
		String refId = attributes.getValue("ref");
		if (relType != null && refId != null) {
			List<Field> fields = getCurrentFields();
			if (fields != null) {
				if (relType.equalsIgnoreCase("subentry")) {
					SubEntryRelation newSubEntryRel = new SubEntryRelation(refId, mCurrentEntry, null, 1);
					newSubEntryRel.setType(relType);
					fields.add(newSubEntryRel);
					mSubEntryRelations.add(newSubEntryRel);
					mCurrentRelation = newSubEntryRel;
				} else if (relType.equalsIgnoreCase("_component-lexeme")) {
					SubEntryRelation newSubEntryRel = new SubEntryRelation(refId, null, mCurrentEntry, 2);
					newSubEntryRel.setType(relType);
					fields.add(newSubEntryRel);
					mSubEntryRelations.add(newSubEntryRel);
					mCurrentRelation = newSubEntryRel;
				} else {
					Relation newRelation = new Relation(refId, relType);
					fields.add(newRelation);			
					mCurrentRelation = newRelation;
					addToUsedFields(FieldType.RELATION, relType);
				}
			}
		}
	}

	private void startVariantElement() {
		mCurrentVariant = new Variant();
		if (getCurrentFields() != null)
			getCurrentFields().add(mCurrentVariant);
		// The default variant field is recorded as used even when there is no field list to add
		// the variant to.
		addToUsedFields(FieldType.VARIANT, "(Default)");
	}

	/**
	 * Before any sense, entry-level elements go to the fields before the senses, and after a sense
	 * has closed they go to the fields after them. Inside the entry's only sense while it is still
	 * empty they also go before the senses. Otherwise they go to the sense's fields, or to its
	 * fields before the definition until a gloss or definition exists; the result is null with
	 * neither entry nor sense.
	 */
	private List<Field> getCurrentFields() {
		List<Field> result = null;
		if (mCurrentEntry != null) {
			if (mCurrentSense == null) {
				if (mSensesAdded > 0)
					result = mCurrentEntry.getFieldsAfterSenses();
				else
					result = mCurrentEntry.getFieldsBeforeSenses();
			} else if (mCurrentEntry.getSenses().size() == 1 && mCurrentSense.isEmpty()) {
				result = mCurrentEntry.getFieldsBeforeSenses();
			}
		}
		if (result == null && mCurrentSense != null) {
			if (mCurrentSense.hasGlossOrDefinitions())
				result = mCurrentSense.getFields();
			else
				result = mCurrentSense.getFieldsBeforeDef();
		}
		return result;
	}

	/**
	 * Clears the object opened by the matching start so that later siblings cannot attach to it,
	 * then shifts the tag window back up, mirroring onStartElement.
	 */
	@Override
	protected void onEndElement(String tag, String elementValue) {
		LiftTag liftTag = LiftTag.fromString(tag);
		switch (liftTag) {
		case ENTRY:
			if (mCurrentEntry != null) {
				// Marking the entry loaded makes any later entry element with the same index be
				// ignored.
				mCurrentEntry.setLoaded(true);
				mCurrentEntry = null;
			}
			break;
		case SENSE:
			if (mCurrentSense != null) {
				// The sense goes into the index records only on close, once its glosses and
				// reversals have been read.
				mLexicon.addToIndexRecords(mCurrentEntry, mCurrentSense);
				mCurrentSense = null;
			}
			break;
		case EXAMPLE:
			mCurrentExample = null;
			break;
		case FIELD:
			mCurrentCustomField = null;
			mCurrentExampleReferenceField = false;
			break;
		case NOTE:
			mCurrentNote = null;
			break;
		case PRONUNCIATION:
			mCurrentPronunciation = null;
			break;
		case RELATION:
			mCurrentRelation = null;
			break;
		case REVERSAL:
			mCurrentReversal = null;
			break;
		case TEXT:
			endTextElement(elementValue);
			break;
		case SPAN:
			mTextValue = mTextValue + elementValue + "</span>";
			// Clearing keeps the span's text from being added a second time when the text element
			// ends.
			clearElementValue();
			break;
		case VARIANT:
			mCurrentVariant = null;
			break;
		default:
			break;
		}
		mCurrentLiftTag = mParentLiftTag;
		mParentLiftTag = mGrandparentLiftTag;
		mGrandparentLiftTag = mGrGrandparentLiftTag;
		mGrGrandparentLiftTag = mOuterLiftTags.pop();
	}

	/**
	 * Routes the finished text by its parent tag, and for forms by the grandparent. For example,
	 * sense/gloss lang="en"/text "dog" adds the gloss "dog" in English, and lexical-unit/form/text
	 * sets the entry's lexical name.
	 */
	private void endTextElement(String elementValue) {
		mTextValue = mTextValue + elementValue;
		if (mLexicon.isAppBuilder()) {
			// The character inventory sees the text before underscores are replaced; with the
			// "replace-underscore-space" feature, "a_b" is stored as "a b", in builder mode only.
			addTextToCharInventory(mTextValue);
			if (mLexicon.getConfig().hasFeature("replace-underscore-space"))
				mTextValue = mTextValue.replaceAll("_", " ");
		}
	
		switch (mParentLiftTag) {
		case FORM:
			switch (mGrandparentLiftTag) {
			case EXAMPLE:
				if (mCurrentExample != null)
					mCurrentExample.getText().add(mCurrentLang, mTextValue);
				break;
			case FIELD:
				if (mCurrentExampleReferenceField && mCurrentExample != null && mCurrentLang != null)
					mCurrentExample.setReference(mCurrentLang.getCode(), mTextValue);
				else if (mCurrentCustomField != null)
					mCurrentCustomField.getText().add(mCurrentLang, mTextValue);
				break;
			case NOTE:
				if (mCurrentNote != null)
					mCurrentNote.add(mCurrentLang, mTextValue);
				break;
			case PRONUNCIATION:
				if (mCurrentEntry != null) {
					mCurrentPronunciation.getText().add(mCurrentLang, mTextValue);
					addToUsedFields(FieldType.PRONUNCIATION, "");
				}
				break;
			case REVERSAL:
				if (mCurrentSense != null)
					mCurrentSense.addReversal(mCurrentLang, mTextValue);
				break;
			case VARIANT:
				if (mCurrentVariant != null)
					mCurrentVariant.setText(mCurrentLang, mTextValue);
				break;
			case LEXICAL_UNIT:
				if (mCurrentEntry != null) {
					mCurrentEntry.getLexicalName().add(mCurrentLang, mTextValue);
					// Lexical names in writing systems other than the main one also go into the
					// index records.
					if (mCurrentLang != mLexicon.getMainWritingSystem())
						mLexicon.addLexicalNameToIndexRecords(mCurrentEntry, mCurrentLang, mTextValue);
				}
				break;
			case CITATION:
				if (mCurrentEntry != null)
					mCurrentEntry.getCitationForm().add(mCurrentLang, mTextValue);
				break;
			case DEFINITION:
				if (mCurrentSense != null) {
					mCurrentSense.setDefinition(mCurrentLang, mTextValue);
					mCurrentLang.setIsUsedForGloss(true);
				}
				break;
			case TRANSLATION:
				if (mCurrentExample != null)
					mCurrentExample.setTranslation(mCurrentLang, mTextValue);
				break;
			default:
				break;
			}
			break;
		case GLOSS:
			if (mCurrentSense != null)
				mCurrentSense.addGloss(mCurrentLang, mTextValue);
			break;
		case REVERSAL:
			if (mCurrentSense != null)
				mCurrentSense.addReversal(mCurrentLang, mTextValue);
			break;
		case DEFINITION:
			if (mCurrentSense != null)
				mCurrentSense.setDefinition(mCurrentLang, mTextValue);
			break;
		default:
			break;
		}

		// If an audio file and needs to be added here, do that
		if (mIsNewApp && isAudio(mCurrentLang)) {
			if (mAudioSourceId == null) {
				AudioSources sources = getLexicon().getAppConfig().getAudioSources();
				sources.ensureAtLeastOneAudioSource();
				mAudioSourceId = sources.getDefaultId();
			}
			if (!mLexicon.getAudioClips().hasAudioClipFilename(mTextValue)) {
				AudioFileInfo audioInfo = mLexicon.getAudioClips().addAudioClip(mTextValue);
				audioInfo.setAudioSourceId(mAudioSourceId);
			}
		}
	}

	private boolean isAudio(WritingSystem lang) {
		return lang != null && lang.isAudio();
	}


	/**
	 * Span tags with lowercase class names and closing span tags are removed first, so '<span
	 * class="x">ab</span>' adds only "ab" to the inventory.
	 */
	private void addTextToCharInventory(String text) {
		CharacterInventory charInventory = (mCurrentLang != null) ? mCurrentLang.getCharacterInventory() : null;
		if (charInventory != null) {
			String txt = text.replaceAll("<span class=\"[a-z]+\">", "");
			txt = txt.replaceAll("</span>", "");
			charInventory.addCharsFromString(txt);
		}
	}

	/**
	 * Subentry links are resolved first; if no main entries were listed, every entry is made a
	 * main entry; builder mode then reorders fields and generates alphabets.
	 */
	@Override
	public void endDocument() {
		super.endDocument();
		processSubEntries();
		if (mLexicon.getMainEntries().isEmpty())
			mLexicon.addEntriesToMainEntries();
		if (mLexicon.isAppBuilder()) {
			// Do field ordering as necessary
			mLexicon.reorderFields();
		}
		// generate the main alphabet, if builder and not already set, from the gathered vernacular words
	    // and generate the index-specific alphabet as well
		if (mLexicon.isAppBuilder()) {
			// Main vernacular alphabet
			if (isAlphabetToBeGenerated(mLexicon.getMainWritingSystem())) {
		    	List<String> alphaButtons = mLexicon.getAlphaButtonsFromFirstChars();
		        mLexicon.getMainWritingSystem().setAlphabet(alphaButtons);
			}
			for(Index index : mLexicon.getIndexes()) {
				if (isAlphabetToBeGenerated(index.getWritingSystem())) {
			    	List<String> alphaButtons = index.getAlphaButtonsFromFirstChars();
			        index.getWritingSystem().setAlphabet(alphaButtons);
				}
			}
		}
	}
	
	/**
	 * A writing system gets a generated alphabet when it has none or when its alphabet was itself
	 * generated, so a hand-set alphabet is kept.
	 */
	private static boolean isAlphabetToBeGenerated(WritingSystem ws) {
		return (!ws.hasAlphabet() || ws.getFeatures().getBooleanValue("generated-alphabet"));		
	}

	/**
	 * The builder looks the referenced entry up by its full id; otherwise the leading digits of
	 * the ref give an entry index. References that find no entry leave the relation unlinked.
	 */
	private void processSubEntries() {
		for(SubEntryRelation rel : mSubEntryRelations) {
			Entry entry;
			if (mLexicon.isAppBuilder())
				entry = mLexicon.getEntryById(rel.getRefId());
			else {
				int refId = StringUtils.getFirstDigitsAsInt(rel.getRefId());
				entry = mLexicon.getEntryByEntryIndex(refId);
			}
			if (entry != null)
				switch(rel.getLinkDirection()) {
					// Direction 1: the found entry is the subentry and is pointed at the
					// relation's main entry.
					case 1:
						entry.setMainEntry(rel.getMainEntry());
						rel.setSubEntry(entry);
						break;
					// Direction 2: the found entry is the main entry. If it lacks a relation back
					// to the subentry, a direction-1 "subentry" relation with the same traits is
					// added to its fields after the senses.
					case 2:
						rel.getSubEntry().setMainEntry(entry);
						rel.setMainEntry(entry);
						if (!entry.hasSubEntryRelation(rel.getSubEntry())) {
							SubEntryRelation newRel = new SubEntryRelation(rel.getSubEntry().getId(), rel.getMainEntry(),
									rel.getSubEntry(), 1);
							newRel.setType("subentry");
							newRel.setTraits(rel.getTraits());
							entry.getFieldsAfterSenses().add(newRel);
						}
						break;
					default:
						break;
				}
		}
	}

	public Lexicon getLexicon() {
		return mLexicon;
	}
	
	/**
	 * The used-field list comes from the lexicon's config; a null lexicon or config leaves it
	 * null.
	 */
	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
		Config config = (lexicon != null) ? lexicon.getConfig() : null;
		mUsedFields = (config != null) ? config.getFieldConfigList() : null;
	}
	
	public void setIsNewApp(boolean value) {
		mIsNewApp = value;
	}
}
