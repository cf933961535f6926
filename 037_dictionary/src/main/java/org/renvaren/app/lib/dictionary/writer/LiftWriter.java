/*
 * Turns lexicon entries into LIFT XML text, either as a whole document for a range of entries or
 * as a single entry with an optional header. setLexicon has to be called first, because it stores
 * the lexicon and caches the illustration image collection that writeImage filters against.
 * writeEntry walks from an entry to its senses and fields, and writeFields sends each field to a
 * dedicated writer chosen by its runtime type. Whether traits, notes, relations and custom fields
 * appear is decided by looking them up in the lexicon's field configuration list. Entry and sense
 * ids are their indexes. The short-tags flag switches every element name to its short form and
 * replaces lang attributes with writing-system indexes.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.XmlWriter;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.CustomField;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Image;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.MediaItem;
import org.renvaren.app.lib.dictionary.lexicon.MediaItems;
import org.renvaren.app.lib.dictionary.lexicon.MultiText;
import org.renvaren.app.lib.dictionary.lexicon.MultiTextItem;
import org.renvaren.app.lib.dictionary.lexicon.Note;
import org.renvaren.app.lib.dictionary.lexicon.Pronunciation;
import org.renvaren.app.lib.dictionary.lexicon.Relation;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.SubEntryRelation;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.renvaren.app.lib.dictionary.lexicon.Traits;
import org.renvaren.app.lib.dictionary.lexicon.Variant;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTag;

public class LiftWriter extends XmlWriter {

	private Lexicon mLexicon;
	/**
	 * Read by tag() for every element name and by writeMultiText to choose between the l and lang
	 * attributes.
	 */
	private boolean mUseShortTags = false;
	/**
	 * The illustration image collection, cached by setLexicon and used by writeImage to decide
	 * which images are written.
	 */
	private Images mIllustrations;

	public Lexicon getLexicon() {
		return mLexicon;
	}

	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
		mIllustrations = mLexicon.getConfig().getImageCollections().getImages("illustration");
	}

	public String getLiftXmlForAllEntries() {
		// For an empty lexicon the end index is -1, so the loop body never runs and only the XML
		// declaration and an empty LIFT root are produced.
		return getLiftXmlForEntryRange(0, mLexicon.getEntries().size() - 1);
	}

	public String getLiftXmlForEntryRange(int fromEntryIndex, int toEntryIndex) {
		// Discards any earlier output, so each call returns only the XML built in this call.
		clear();

		addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		addLine(openTag(LiftTag.LIFT));

		// Both bounds are inclusive; for example (2, 4) writes entries 2, 3 and 4. An index
		// outside the entry list makes get() throw.
		for (int i = fromEntryIndex; i <= toEntryIndex; i++) {
			Entry entry = (Entry)mLexicon.getEntries().get(i);
			writeEntry(entry);
		}

		addLine(closeTag(LiftTag.LIFT));

		return getXmlAsString();
	}

	public String getLiftXmlForEntry(Entry entry, boolean isIncludeHeader) {
		clear();

		// Without the header, the result is a bare entry element that the caller can embed
		// elsewhere.
		if (isIncludeHeader) {
			addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			addLine(openTag(LiftTag.LIFT));
		}

		writeEntry(entry);

		if (isIncludeHeader)
			addLine(closeTag(LiftTag.LIFT));

		return getXmlAsString();
	}

	private void writeEntry(Entry entry) {

		addLine("");
		addLine(1, "<" + tag(LiftTag.ENTRY) + " id=\"" + getEntryId(entry) + "\">");

		// A sub-entry points back to its main entry by the main entry's index; a sub-entry whose
		// main entry is null gets no main-entry element.
		if (entry.isSubEntry() && entry.getMainEntry() != null)
			addLine(1, "<" + tag(LiftTag.MAIN_ENTRY) + " id=\"" + getEntryId((Entry)entry.getMainEntry()) + "\"/>");

		if (entry.hasLexicalName()) {
			addLine(2, openTag(LiftTag.LEXICAL_UNIT));
			writeMultiText(3, entry.getLexicalName());
			addLine(2, closeTag(LiftTag.LEXICAL_UNIT));
		}

		if (entry.hasCitationForm()) {
			addLine(2, openTag(LiftTag.CITATION));
			writeMultiText(3, entry.getCitationForm());
			addLine(2, closeTag(LiftTag.CITATION));
		}

		if (entry.hasTraits())
			writeShownTraits(2, entry.getTraits());

		// Resolve the entry's relation links before writing them.
		mLexicon.resolveRelationLinks(entry);

		// Fields are written in a fixed order: lexical unit, citation, traits, fields before
		// senses, senses, then fields after senses. Relation links are resolved before any fields
		// are written.
		if (entry.hasFieldsBeforeSenses())
			writeFields(2, entry.getFieldsBeforeSenses());

		if (entry.hasSenses())
			for(Sense sense : entry.getSenses())
				writeSense(sense);

		if (entry.hasFieldsAfterSenses())
			writeFields(2, entry.getFieldsAfterSenses());

		addLine(1, closeTag(LiftTag.ENTRY));
	}

	private void writeSense(Sense sense) {

		// The blank line that separates senses is added only in formatted mode.
		if (isFormatted())
			addLine("");

		addLine(2, "<" + tag(LiftTag.SENSE) + " id=\"" + getSenseId(sense) + "\">");

		writeGrammaticalInfo(sense);

		if (sense.hasTraits())
			writeShownTraits(3, sense.getTraits());

		if (sense.hasFieldsBeforeDef())
			writeFields(3, sense.getFieldsBeforeDef());

		// Glosses use GLOSS as the element of each item instead of FORM, and they have no wrapping
		// container element.
		if (sense.hasGloss())
			writeMultiText(3, sense.getGlosses(), LiftTag.GLOSS);

		if (sense.hasDefinitions()) {
			addLine(3, openTag(LiftTag.DEFINITION));
			writeMultiText(4, sense.getDefinitions());
			addLine(3, closeTag(LiftTag.DEFINITION));
		}

		if (sense.hasReversal()) {
			addLine(3, openTag(LiftTag.REVERSAL));
			writeMultiText(4, sense.getReversals());
			addLine(3, closeTag(LiftTag.REVERSAL));
		}

		if (sense.hasFields())
			writeFields(3, sense.getFields());

		addLine(2, closeTag(LiftTag.SENSE));
	}

	private void writeGrammaticalInfo(Sense sense) {
		if (sense.getPartOfSpeech().hasValue())
			addLine(3, "<" + tag(LiftTag.GRAMMATICAL_INFO) + " value=\"" + 
					encodeText(sense.getPartOfSpeech().getValue()) + "\"/>");
	}

	/**
	 * The type checks run in order and the first match wins. SubEntryRelation is a Relation, since
	 * it is passed to addRelationLines, so it has to be tested before Relation to reach its own
	 * writer. Fields of any other type are skipped without output.
	 */
	private void writeFields(int indentLevel, List<Field> fields) {

		for (Field field : fields) {

			if (field instanceof Example) {
				writeExample(indentLevel, (Example)field);

			} else if (field instanceof Image) {
				writeImage(indentLevel, (Image)field);

			}  else if (field instanceof Note) {
				writeNote(indentLevel, (Note)field);

			}  else if (field instanceof SubEntryRelation) {
				writeSubEntryRelation(indentLevel, (SubEntryRelation)field);

			} else if (field instanceof Pronunciation) {
				writePronunciation(indentLevel, (Pronunciation)field);

			} else if (field instanceof Relation) {
				writeRelation(indentLevel, (Relation)field);

			} else if (field instanceof CustomField) {
				writeCustomField(indentLevel, (CustomField)field);

			} else if (field instanceof Variant) {
				writeVariant(indentLevel, (Variant)field);
			}
		}
	}

	private void writeExample(int indentLevel, Example example) {
		addLine(indentLevel, openTag(LiftTag.EXAMPLE));

		writeMultiText(indentLevel + 1, example.getText());

		if (example.hasTranslations()) {
			addLine(indentLevel + 1, openTag(LiftTag.TRANSLATION));
			writeMultiText(indentLevel + 2, example.getTranslations());
			addLine(indentLevel + 1, closeTag(LiftTag.TRANSLATION));
		}

		if (example.hasMedia())
			writeMedia(indentLevel + 1, example.getMedia());

		addLine(indentLevel, closeTag(LiftTag.EXAMPLE));
	}

	private void writeImage(int indentLevel, Image image) {
		// Illustrations are matched by the filename without its path.
		String filename = StringUtils.filenameWithoutPath(image.getFilename());
		if (mIllustrations.hasFilename(filename)) {
			filename = "illustrations/" + filename;
			addLine(indentLevel, "<" + tag(LiftTag.ILLUSTRATION) + " href=\"" + filename + "\"/>");
		}
	}

	private void writeCustomField(int indentLevel, CustomField cf) {
		if (isCustomFieldShown(cf)) {
			addLine(indentLevel, "<" + tag(LiftTag.FIELD) + " type=\"" + cf.getType() + "\">");
			writeMultiText(indentLevel + 1, cf.getText());
			addLine(indentLevel, closeTag(LiftTag.FIELD));
		}
	}

	private void writeNote(int indentLevel, Note note) {
		if (isNoteShown(note)) {
			addLine(indentLevel, "<" + tag(LiftTag.NOTE) + " type=\"" + note.getType() + "\">");
			writeMultiText(indentLevel + 1, note.getNotes());
			addLine(indentLevel, closeTag(LiftTag.NOTE));
		}
	}

	private void writePronunciation(int indentLevel, Pronunciation p) {
		addLine(indentLevel, openTag(LiftTag.PRONUNCIATION));
		writeMultiText(indentLevel + 1, p.getText());
		// Unlike writeExample, this calls writeMedia without checking hasMedia, and it relies on
		// the media loop writing nothing for an empty collection.
		writeMedia(indentLevel + 1, p.getMedia());
		addLine(indentLevel, closeTag(LiftTag.PRONUNCIATION));
	}

	private void writeMedia(int indentLevel, MediaItems media) {
		for (MediaItem mi : media) {
			addLine(indentLevel, "<" + tag(LiftTag.MEDIA) + " href=\"" + mi.getFilename() + "\">");
			if (mi.hasLabel()) {
				addLine(indentLevel + 1, openTag(LiftTag.LABEL));
				writeMultiText(indentLevel + 2, mi.getLabels());
				addLine(indentLevel + 1, closeTag(LiftTag.LABEL));
			}
			addLine(indentLevel, closeTag(LiftTag.MEDIA));
		}
	}
	
	private void writeRelation(int indentLevel, Relation relation) {
		// The relation is written only if it has a link and its type is configured as shown.
		if (relation.hasLink() && isRelationShown(relation)) {
			String ref = "";
			Object link = relation.getLink();
			
			if (link instanceof Entry) {
				// The ref prefixes the target's index with E for an entry or S for a sense, so
				// entry index 12 gives "E12". A link of any other type leaves ref empty, and
				// addRelationLines then writes nothing.
				ref = "E" + getEntryId((Entry)link);
			} else if (link instanceof Sense) {	
				ref = "S" + getSenseId((Sense)link);
			}

			addRelationLines(indentLevel, relation, ref);
		}
	}

	private void writeSubEntryRelation(int indentLevel, SubEntryRelation relation) {
		String ref = null;
		boolean includeRelation = true;
		// Only CHILD produces a relation element. PARENT leaves ref null, and BOTH turns
		// includeRelation off, so the link is expressed only through the main-entry element that
		// writeEntry adds at the sub-entry.
		switch (relation.getLinkDirection()) {
		case PARENT:
			// Nothing.  It will be set as a main entry at the sub-entry.
			break;
		case CHILD:
			if (relation.getSubEntry() != null)
				ref = getEntryId(relation.getSubEntry());
			break;
		case BOTH:
			if (relation.getMainEntry() != null) {
				ref = getEntryId(relation.getMainEntry());
			}
			includeRelation = false;	// Just create the main entry value for the sub-entry
			break;
		default:
			break;		// Unknown
		}

		if (includeRelation)
			addRelationLines(indentLevel, relation, ref);
	}

	private void addRelationLines(int indentLevel, Relation relation, String ref) {
		// A blank or null ref suppresses the element entirely.
		if (StringUtils.isNotBlank(ref)) {
			// A relation with traits gets an open and close element wrapping its traits; without
			// traits it becomes a single self-closing element.
			if (relation.hasTraits()) {
				addLine(indentLevel, "<" + tag(LiftTag.RELATION) + " type=\"" + relation.getType() + 
						"\" ref=\"" + ref + "\">"); 
				writeTraits(indentLevel + 1, relation.getTraits());
				addLine(indentLevel, closeTag(LiftTag.RELATION));
			} else {
				addLine(indentLevel, "<" + tag(LiftTag.RELATION) + " type=\"" + relation.getType() + 
						"\" ref=\"" + ref + "\"/>");
			}
		}
	}
	
	private void writeTraits(int indentLevel, Traits traits) {
		for (Trait trait : traits) {
			writeTrait(indentLevel, trait);
		}
	}

	private void writeTrait(int indentLevel, Trait trait) {
		String name = StringUtils.encodeForXml(trait.getName());
		String value = StringUtils.encodeForXml(trait.getValue());
		addLine(indentLevel, "<" + tag(LiftTag.TRAIT) + " name=\"" + name + "\" value=\"" + value  + "\"/>");
	}

	private void writeShownTraits(int indentLevel, List<Trait> traits) {
		for (Trait trait : traits) {
			// A trait is written only if a TRAIT field config with the trait's name exists, that
			// config is shown, and the trait has a value. Unlike writeTraits, which writes every
			// trait, this applies the configuration filter.
			FieldConfig fc = getLexicon().getConfig().getFieldConfigList().get(
					FieldType.TRAIT, trait.getName());
			if (fc != null && fc.isShown() && trait.hasValue())
				writeTrait(indentLevel, trait);
		}
	}

	private void writeVariant(int indentLevel, Variant variant) {
		if (isVariantShown(variant)) {
			addLine(indentLevel, "<" + tag(LiftTag.VARIANT) + ">");
			writeTraits(indentLevel + 1, variant.getTraits());
			writeMultiText(indentLevel + 1, variant.getText());			
			addLine(indentLevel, closeTag(LiftTag.VARIANT));
		}
	}

	/**
	 * A custom field, relation or note that has no matching field config is treated as hidden;
	 * these three checks differ only in the field type they look up.
	 */
	private boolean isCustomFieldShown(CustomField cf) {
		FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(
				FieldType.CUSTOM_FIELD, cf.getType());
		return uf != null && uf.isShown();
	}

	private boolean isRelationShown(Relation relation) {
		FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(
				FieldType.RELATION, relation.getType());
		return uf != null && uf.isShown();
	}

	private boolean isNoteShown(Note note) {
		FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(
				FieldType.NOTE, note.getType());
		return uf != null && uf.isShown();
	}
	
	private boolean isVariantShown(Variant variant) {
		// Variants are always shown.
		return true;
	}
	
	private String getEntryId(Entry entry) {
		// The id is the entry's index as a decimal string, and writeRelation builds its E-prefixed
		// refs from the same value.
		return Integer.toString(entry.getEntryIndex());
	}
	
	private String getSenseId(Sense sense) {
		return Integer.toString(sense.getSenseIndex());
	}

	private void writeMultiText(int indentLevel, MultiText items) {
		writeMultiText(indentLevel, items, LiftTag.FORM);
	}
	
	private void writeMultiText(int indentLevel, MultiText items, LiftTag t) {
		for (MultiTextItem item : items) {
			WritingSystem ws = item.getWritingSystem();
			// An item with no writing system is always written and uses its own code. An item
			// whose writing system is disabled is dropped.
			boolean isEnabled = ws == null || ws.isEnabled();
			if (isEnabled) {
				String lang = ws != null ? ws.getCode() : item.getCode();
				// Without a writing system, audio is recognised by the code suffix, so a code such
				// as "en-audio" marks the text as an audio filename.
				boolean isAudio = ws != null ? ws.isAudio() : lang.endsWith("audio"); 
				
				String text = item.getText();
				if (isAudio) {
					// The audio filename must be among the lexicon's audio clips or the item is
					// dropped. With compressed data and asset-sourced clips, the name from
					// getFilename(true) replaces it, falling back to the original text when that
					// name is null.
					AudioFileInfo audioInfo = mLexicon.getAudioClips().getAudioClipForFilename(text);
					if (audioInfo != null) {
						if (mLexicon.isDataCompressed() && 
								audioInfo.getAudioSourceType() == AudioSourceType.ASSETS) {
							text = audioInfo.getFilename(true);
							if (text == null)
								text = item.getText();
						}
					} else {
						text = null;	// The audio file is not among the audio clips, so skip it.
					}
				}
				
				if (text != null) {
					String langStr;
					// In short-tag mode, an item with a writing system gets l set to that system's
					// position in the lexicon's writing-system list. Items without a writing
					// system keep a full lang attribute even in short-tag mode.
					if (useShortTags() && ws != null) {
						langStr = "l=\"" + mLexicon.getWritingSystems().indexOf(ws) + "\"";
					} else {
						langStr = "lang=\"" + lang + "\"";
					}
					addLine(indentLevel, "<" + tag(t) + " " + langStr + ">" +
							openTag(LiftTag.TEXT) + encodeText(text) + closeTag(LiftTag.TEXT) + "</" + tag(t) + ">");
				}
			}
		}
	}

	private String encodeText(String input) {
		String result;
		// Span tags are copied unchanged and only the text between them is encoded; for example
		// "x<span a>y</span>z" becomes encode("x") + "<span a>" + encode("y") + "</span>" +
		// encode("z"). The lazy .*? ends an opening tag at its first ">".
		if (input.contains("<span")) {
			// Keep span tags as they are and encode the text around them.
			Pattern pattern = Pattern.compile("(<span.*?>|</span>)");
			Matcher m = pattern.matcher(input);
			StringBuilder sb = new StringBuilder(input.length());
			int startIndex = 0;
			while (m.find()) {
				String strSinceLastMatch = input.substring(startIndex, m.start());
				strSinceLastMatch = StringUtils.encodeForXml(strSinceLastMatch);
				sb.append(strSinceLastMatch);
				sb.append(m.group(0));
				startIndex = m.end();
			}
			// Encodes whatever follows the last span tag; when there is no match at all, this is
			// the whole input.
			String strSinceLastMatch = input.substring(startIndex);
			strSinceLastMatch = StringUtils.encodeForXml(strSinceLastMatch);
			sb.append(strSinceLastMatch);
			result = sb.toString();
		} else {
			result = StringUtils.encodeForXml(input);
		}
		return result;
	}
	
	private boolean useShortTags() {
		return mUseShortTags;
	}

	public void setUseShortTags(boolean value) {
		mUseShortTags = value;
	}

	private String tag(LiftTag t) {
		// Picks the short or full element name from the LiftTag, and the openTag and closeTag
		// helpers below inherit that choice.
		return mUseShortTags ? t.getShortTag() : t.getTag();
	}

	private String openTag(LiftTag t) {
		return "<" + tag(t) + ">";
	}

	private String closeTag(LiftTag t) {
		return "</" + tag(t) + ">";
	}
}
