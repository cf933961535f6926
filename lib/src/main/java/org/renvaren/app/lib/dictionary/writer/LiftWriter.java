/*
 * Serializes a Lexicon, a range of its entries or one entry to LIFT XML, appending lines to the
 * inherited XmlWriter buffer and returning its text. setLexicon must be called first, since it
 * also loads the "illustration" image collection that writeImage checks against. writeEntry writes
 * headword forms, traits and fields, then senses; entries and senses hand their field lists to
 * writeFields, which dispatches by field class, and all multilingual text goes through
 * writeMultiText. Short-tag mode swaps each LiftTag for its short name, and FieldWorks-GUID mode
 * uses stored GUIDs as ids, adds fw-* attributes and writes notes and traits even when the
 * configuration hides them.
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

    /**
     * The lexicon being written; every write method reads it, so it must be set before any output
     * is produced.
     */
    private Lexicon mLexicon;
    /**
     * When true, tag() returns each LiftTag's short form and writeMultiText writes a writing
     * system as l="index" instead of lang="code".
     */
    private boolean mUseShortTags = false;
    /**
     * FieldWorks-GUID mode: ids come from stored GUIDs when present, example text carries fw-*
     * attributes, relations use their stored refId, and notes and traits are written without
     * checking the field configuration.
     */
    private boolean mIncludeFieldWorksGuids;
    /**
     * Image collection named "illustration" from the lexicon config; only images whose bare
     * filename it contains are written.
     */
    private Images mIllustrations;

    public Lexicon getLexicon() {
        return mLexicon;
    }

    public void setLexicon(Lexicon lexicon) {
        mLexicon = lexicon;
        // Cached here because writeImage reads it for every image field.
        mIllustrations = mLexicon.getConfig().getImageCollections().getImages("illustration");
    }

    public void setUseFieldWorksGuids(boolean useFieldWorksGuids) {
        mIncludeFieldWorksGuids = useFieldWorksGuids;
    }

    /**
     * Covers indexes 0 to size-1 inclusive; with no entries the range is 0 to -1, the loop body
     * never runs and only the XML declaration and an empty lift element are written.
     */
    public String getLiftXmlForAllEntries() {
        return getLiftXmlForEntryRange(0, mLexicon.getEntries().size()-1);
    }

    /**
     * Both bounds are inclusive, so (2, 4) writes three entries; clear() first discards anything
     * left in the buffer from an earlier call, and an index outside the entry list makes get(i)
     * throw.
     */
    public String getLiftXmlForEntryRange(int fromEntryIndex, int toEntryIndex) {
        clear();
        addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        addLine(openTag(LiftTag.LIFT));
        for (int i = fromEntryIndex; i <= toEntryIndex; i++) {
            Entry entry = mLexicon.getEntries().get(i);
            writeEntry(entry);
        }
        addLine(closeTag(LiftTag.LIFT));
        return getXmlAsString();
    }

    /**
     * With isIncludeHeader false only the entry element is produced, without declaration or lift
     * wrapper, so the result is a fragment rather than a full document.
     */
    public String getLiftXmlForEntry(Entry entry, boolean isIncludeHeader) {
        clear();
        if (isIncludeHeader) {
            addLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            addLine(openTag(LiftTag.LIFT));
        }
        writeEntry(entry);
        if (isIncludeHeader) {
            addLine(closeTag(LiftTag.LIFT));
        }
        return getXmlAsString();
    }

    private void writeEntry(Entry entry) {
        addLine("");
        // The id is the entry index, or its GUID in FieldWorks-GUID mode (see getEntryId); for
        // example entry index 12 gives id="12".
        addLine(1, "<" + tag(LiftTag.ENTRY) + " id=\"" + getEntryId(entry) + "\">");
        // A sub-entry that has a main entry gets a main-entry element carrying the main entry's
        // id, placed right after the opening entry tag.
        if (entry.isSubEntry() && entry.getMainEntry() != null) {
            addLine(1, "<" + tag(LiftTag.MAIN_ENTRY) + " id=\"" + getEntryId((Entry) entry.getMainEntry()) + "\"/>");
        }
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
        // Only traits that have a value and are configured as shown, or any valued trait in GUID
        // mode, are written; see writeShownTraits.
        if (entry.hasTraits()) {
            writeShownTraits(2, entry.getTraits());
        }
        // Relation links are resolved before any fields are written, since outside GUID mode
        // writeRelation writes a relation only when hasLink() is true and builds its ref from the
        // linked entry or sense.
        mLexicon.resolveRelationLinks(entry);
        // Output order follows the model: fields before senses, each sense in turn, then fields
        // after senses.
        if (entry.hasFieldsBeforeSenses()) {
            writeFields(2, entry.getFieldsBeforeSenses());
        }
        if (entry.hasSenses()) {
            for (Sense sense : entry.getSenses()) {
                writeSense(sense);
            }
        }
        if (entry.hasFieldsAfterSenses()) {
            writeFields(2, entry.getFieldsAfterSenses());
        }
        addLine(1, closeTag(LiftTag.ENTRY));
    }

    private void writeSense(Sense sense) {
        // Senses are preceded by a blank line only in formatted output, whereas writeEntry always
        // starts with one.
        if (isFormatted()) {
            addLine("");
        }
        addLine(2, "<" + tag(LiftTag.SENSE) + " id=\"" + getSenseId(sense) + "\">");
        writeGrammaticalInfo(sense);
        if (sense.hasTraits()) {
            writeShownTraits(3, sense.getTraits());
        }
        if (sense.hasFieldsBeforeDef()) {
            writeFields(3, sense.getFieldsBeforeDef());
        }
        // Glosses are written as one gloss element per writing system directly inside the sense,
        // unlike definitions and reversals, which wrap their form elements in a single parent.
        if (sense.hasGloss()) {
            writeMultiText(3, sense.getGlosses(),  LiftTag.GLOSS);
        }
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
        if (sense.hasFields()) {
            writeFields(3, sense.getFields());
        }
        addLine(2, closeTag(LiftTag.SENSE));
    }

    private void writeGrammaticalInfo(Sense sense) {
        // The part-of-speech value is placed in an attribute, so it is passed through encodeText
        // first.
        if (sense.getPartOfSpeech().hasValue()) {
            addLine(3, "<" + tag(LiftTag.GRAMMATICAL_INFO) + " value=\"" + encodeText(sense.getPartOfSpeech().getValue()) + "\"/>");
        }
    }

    /**
     * Each field is routed by its runtime class; SubEntryRelation is tested before Relation
     * because a SubEntryRelation is also a Relation (it is passed to addRelationLines as one), and
     * swapping the order would send it to writeRelation instead. Fields of any other class produce
     * no output.
     */
    private void writeFields(int indentLevel, List<Field> fields) {
        for (Field field : fields) {
            if (field instanceof Example) {
                writeExample(indentLevel, (Example) field);
            }
            else if (field instanceof Image) {
                writeImage(indentLevel, (Image) field);
            }
            else if (field instanceof Note) {
                // Outside GUID mode a note is written only when the field configuration has its
                // note type and marks it shown.
                if (mIncludeFieldWorksGuids || isNoteShown((Note) field)) {
                    writeNote(indentLevel, (Note) field);
                }
            }
            else if (field instanceof SubEntryRelation) {
                writeSubEntryRelation(indentLevel, (SubEntryRelation) field);
            }
            else if (field instanceof Pronunciation) {
                writePronunciation(indentLevel, (Pronunciation) field);
            }
            else if (field instanceof Relation) {
                writeRelation(indentLevel, (Relation) field);
            }
            else if (field instanceof CustomField) {
                writeCustomField(indentLevel, (CustomField) field);
            }
            else if (field instanceof Variant) {
                writeVariant(indentLevel, (Variant) field);
            }
        }
    }

    private void writeExample(int indentLevel, Example example) {
        // The fw-example-guid attribute appears only in GUID mode and only for a non-blank GUID;
        // otherwise the attribute string is empty.
        String sourceAttribute = (mIncludeFieldWorksGuids && StringUtils.isNotBlank(example.getFieldWorksGuid()) ?
                " fw-example-guid=\"" + StringUtils.encodeForXml(example.getFieldWorksGuid()) + "\"" : "");
        addLine(indentLevel, "<" + tag(LiftTag.EXAMPLE) + sourceAttribute + ">");
        writeExampleText(indentLevel + 1, example.getText());
        if (example.hasTranslations()) {
            addLine(indentLevel + 1, openTag(LiftTag.TRANSLATION));
            writeExampleText(indentLevel + 2, example.getTranslations());
            addLine(indentLevel + 1, closeTag(LiftTag.TRANSLATION));
        }
        // The reference is wrapped in a one-item MultiText, built from the reference language
        // (default "en"), the reference text, the example's FieldWorks GUID and "Reference", so it
        // is written as a form through the same path as the example text.
        if (StringUtils.isNotBlank(example.getReference())) {
            addLine(indentLevel + 1, "<" + tag(LiftTag.FIELD) + " type=\"fieldworks-reference\">");
            MultiText reference = new MultiText();
            String language = (StringUtils.isNotBlank(example.getReferenceLanguage())) ? example.getReferenceLanguage() : "en";
            reference.add(language, example.getReference(), example.getFieldWorksGuid(), "Reference");
            writeExampleText(indentLevel + 2, reference);
            addLine(indentLevel + 1, closeTag(LiftTag.FIELD));
        }
        if (example.hasMedia()) {
            writeMedia(indentLevel + 1, example.getMedia());
        }
        addLine(indentLevel, closeTag(LiftTag.EXAMPLE));
    }

    /**
     * Example text, translations and references are the only multitext passed with the GUID flag
     * set, so only they can carry fw-paragraph-guid or fw-object-guid attributes.
     */
    private void writeExampleText(int indentLevel, MultiText items) {
        writeMultiText(indentLevel, items, LiftTag.FORM, mIncludeFieldWorksGuids);
    }

    private void writeImage(int indentLevel, Image image) {
        // The path is stripped and the href rebuilt under "illustrations/", e.g. "pics/cat.jpg"
        // becomes "illustrations/cat.jpg"; images missing from the illustration collection are
        // omitted entirely.
        String filename = StringUtils.filenameWithoutPath(image.getFilename());
        if (mIllustrations.hasFilename(filename)) {
            filename = "illustrations/" + filename;
            addLine(indentLevel, "<" + tag(LiftTag.ILLUSTRATION) + " href=\"" + filename + "\"/>");
        }
    }

    private void writeCustomField(int indentLevel, CustomField cf) {
        // A custom field whose type has no configuration entry, or is configured hidden, produces
        // nothing.
        if (isCustomFieldShown(cf)) {
            addLine(indentLevel, "<" + tag(LiftTag.FIELD) + " type=\"" + cf.getType() + "\">");
            writeMultiText(indentLevel + 1, cf.getText());
            addLine(indentLevel, closeTag(LiftTag.FIELD));
        }
    }

    private void writeNote(int indentLevel, Note note) {
        if (mIncludeFieldWorksGuids || isNoteShown(note)) {
            addLine(indentLevel, "<" + tag(LiftTag.NOTE) + " type=\"" + note.getType() + "\">");
            writeMultiText(indentLevel + 1, note.getNotes());
            addLine(indentLevel, closeTag(LiftTag.NOTE));
        }
    }

    private void writePronunciation(int indentLevel, Pronunciation p) {
        addLine(indentLevel, openTag(LiftTag.PRONUNCIATION));
        writeMultiText(indentLevel + 1, p.getText());
        // Media is written unconditionally; with no items the loop adds nothing inside the
        // pronunciation element.
        writeMedia(indentLevel + 1, p.getMedia());
        addLine(indentLevel, closeTag(LiftTag.PRONUNCIATION));
    }

    private void writeMedia(int indentLevel, MediaItems media) {
        for (MediaItem mi : media) {
            // Each media item becomes a media element, with its label forms nested inside only
            // when it has a label.
            addLine(indentLevel, "<" + tag(LiftTag.MEDIA) + " href=\"" + mi.getFilename() + "\">");
            if (mi.hasLabel()) {
                addLine(indentLevel+1, openTag(LiftTag.LABEL));
                writeMultiText(indentLevel+2, mi.getLabels());
                addLine(indentLevel+1, closeTag(LiftTag.LABEL));
            }
            addLine(indentLevel, closeTag(LiftTag.MEDIA));
        }
    }

    private void writeRelation(int indentLevel, Relation relation) {
        // In GUID mode the stored refId is used as is and the shown check is skipped; otherwise
        // the ref is built from the resolved link, e.g. entry index 7 gives "E7" and sense index 3
        // gives "S3", and a link of any other class leaves ref empty.
        if (mIncludeFieldWorksGuids) {
            addRelationLines(indentLevel, relation, relation.getRefId());
        }
        else {
            if (relation.hasLink() && isRelationShown(relation)) {
                String ref = "";
                Object link = relation.getLink();
                if (link instanceof Entry) {
                    ref = "E" + getEntryId((Entry)link);
                }
                else if (link instanceof Sense) {
                    ref = "S" + getSenseId((Sense)link);
                }
                addRelationLines(indentLevel, relation, ref);
            }
        }
    }

    private void writeSubEntryRelation(int indentLevel, SubEntryRelation relation) {
        String ref = null;
        boolean includeRelation = true;
        // Direction 1 writes a relation to the sub-entry's id; direction 2 computes the main
        // entry's id but writes no relation; any other direction passes a null ref on to
        // addRelationLines.
        switch (relation.getLinkDirection()) {
            case 1:
                if (relation.getSubEntry() != null) {
                    ref = getEntryId(relation.getSubEntry());
                }
                break;
            case 2:
                if (relation.getMainEntry() != null) {
                    ref = getEntryId(relation.getMainEntry());
                }
                includeRelation = false;
                break;
            default:
                break;
        }
        if (includeRelation) {
            addRelationLines(indentLevel, relation, ref);
        }
    }

    private void addRelationLines(int indentLevel, Relation relation, String ref) {
        // Nothing is written unless the ref is non-blank; relations with traits get a container
        // element holding trait elements, others a self-closing element.
        if (StringUtils.isNotBlank(ref)) {
            // Type and ref are XML-encoded because they go into attribute values.
            String attributes = " type=\"" + StringUtils.encodeForXml(relation.getType()) + "\" ref=\"" + StringUtils.encodeForXml(ref) + "\"";
            if (relation.hasTraits()) {
                addLine(indentLevel, "<" + tag(LiftTag.RELATION) + attributes + ">");
                writeTraits(indentLevel+1, relation.getTraits());
                addLine(indentLevel, closeTag(LiftTag.RELATION));
            }
            else {
                addLine(indentLevel, "<" + tag(LiftTag.RELATION) + attributes + "/>");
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
        addLine(indentLevel, "<" + tag(LiftTag.TRAIT) + " name=\"" + name + "\" value=\"" + value + "\"/>");
    }

    /**
     * Each trait is looked up by name among the TRAIT field configs; it is written when it has a
     * value and either GUID mode is on or its config exists and is shown, so valueless traits are
     * skipped even in GUID mode.
     */
    private void writeShownTraits(int indentLevel, List<Trait> traits) {
        for (Trait trait : traits) {
            FieldConfig fc = getLexicon().getConfig().getFieldConfigList().get(FieldType.TRAIT, trait.getName());
            if ((mIncludeFieldWorksGuids || (fc != null && fc.isShown())) && trait.hasValue()) {
                writeTrait(indentLevel, trait);
            }
        }
    }

    private void writeVariant(int indentLevel, Variant variant) {
        if (isVariantShown(variant)) {
            addLine(indentLevel, "<" + tag(LiftTag.VARIANT) + ">");
            // Variant traits go through writeTraits unfiltered, unlike entry and sense traits.
            writeTraits(indentLevel+1, variant.getTraits());
            writeMultiText(indentLevel+1, variant.getText());
            addLine(indentLevel, closeTag(LiftTag.VARIANT));
        }
    }

    /**
     * These three checks share one rule: a type with no configuration entry counts as hidden.
     */
    private boolean isCustomFieldShown(CustomField cf) {
        FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(FieldType.CUSTOM_FIELD, cf.getType());
        return (uf != null && uf.isShown());
    }

    private boolean isRelationShown(Relation relation) {
        FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(FieldType.RELATION, relation.getType());
        return (uf != null && uf.isShown());
    }

    private boolean isNoteShown(Note note) {
        FieldConfig uf = getLexicon().getConfig().getFieldConfigList().get(FieldType.NOTE, note.getType());
        return (uf != null && uf.isShown());
    }

    private boolean isVariantShown(Variant variant) {
        // for now always show variants
        return true;
    }

    /**
     * Defaults to the entry index as text, replaced by the GUID only in GUID mode and when it is
     * non-blank; main-entry links and relation refs call this same method, so they match the entry
     * ids written in the same mode.
     */
    private String getEntryId(Entry entry) {
        String result = Integer.toString(entry.getEntryIndex());
        if (mIncludeFieldWorksGuids && StringUtils.isNotBlank(entry.getGuid())) {
            result = entry.getGuid();
        }
        return result;
    }

    private String getSenseId(Sense sense) {
        String result = Integer.toString(sense.getSenseIndex());
        if (mIncludeFieldWorksGuids && StringUtils.isNotBlank(sense.getId())) {
            result = sense.getId();
        }
        return result;
    }

    private void writeMultiText(int indentLevel, MultiText items) {
        writeMultiText(indentLevel, items, LiftTag.FORM);
    }

    private void writeMultiText(int indentLevel, MultiText items, LiftTag t) {
        writeMultiText(indentLevel, items, t, false);
    }

    /**
     * Items in disabled writing systems are skipped; an item without a writing system uses its own
     * code as the language and counts as audio when that code ends in "audio".
     */
    private void writeMultiText(int indentLevel, MultiText items, LiftTag t, boolean includeFieldWorksParagraphGuids) {
        for (MultiTextItem item : items) {
            WritingSystem ws = item.getWritingSystem();
            boolean isEnabled = (ws == null || ws.isEnabled());
            if (isEnabled) {
                String lang = (ws != null ? ws.getCode(): item.getCode());
                boolean isAudio = (ws != null ? ws.isAudio(): lang.endsWith("audio"));
                String text = item.getText();
                if (isAudio) {
                    // Audio items hold a filename; an item whose file is not in the lexicon's
                    // audio clips is dropped, and for compressed data with clips from ASSETS the
                    // name from getFilename(true) replaces it.
                    AudioFileInfo audioInfo = mLexicon.getAudioClips().getAudioClipForFilename(text);
                    if (audioInfo != null) {
                        if (mLexicon.isDataCompressed() && audioInfo.getAudioSourceType() == AudioSourceType.ASSETS) {
                            // Use the filename under which the file is written,
                            // falling back to the item's own text.
                            String filename = audioInfo.getFilename(true);
                            if (filename == null) {
                                filename = item.getText();
                            }
                            text = filename;
                        }
                    }
                    else {
                        // No entry for the audio file in the audio clips collection.
                        text = null;
                    }
                }
                if (text != null) {
                    String langStr;
                    // In short-tag mode the writing system's position in the lexicon list is
                    // written, e.g. the third writing system gives l="2"; an item without a
                    // writing system keeps the full lang attribute even in short-tag mode.
                    if (useShortTags() && ws != null) {
                        langStr = "l=\"" + mLexicon.getWritingSystems().indexOf(ws) + "\"";
                    }
                    else {
                        langStr = "lang=\"" + lang + "\"";
                    }
                    String sourceId = item.getFieldWorksParagraphGuid();
                    String sourceAttribute = (includeFieldWorksParagraphGuids && StringUtils.isNotBlank(sourceId) ? " fw-paragraph-guid=\"" + StringUtils.encodeForXml(sourceId) + "\"" : "");
                    // When an object GUID is present it replaces the paragraph GUID attribute with
                    // fw-object-guid and fw-field.
                    if (includeFieldWorksParagraphGuids && StringUtils.isNotBlank(item.getFieldWorksObjectGuid())) {
                        sourceAttribute = " fw-object-guid=\"" + StringUtils.encodeForXml(item.getFieldWorksObjectGuid()) + "\" fw-field=\"" + StringUtils.encodeForXml(item.getFieldWorksFieldName()) + "\"";
                    }
                    // Each item becomes one line such as <form lang="en"><text>...</text></form>,
                    // with the text passed through encodeText.
                    addLine(indentLevel, "<" + tag(t) + " " + langStr + sourceAttribute + ">" + openTag(LiftTag.TEXT) + encodeText(text) + closeTag(LiftTag.TEXT) + "</" + tag(t) + ">");
                }
            }
        }
    }

    /**
     * Span tags are kept as markup and only the text between them is XML-encoded. For example,
     * "a<b <span x>c</span>" becomes "a&lt;b <span x>c</span>" if encodeForXml escapes '<'.
     */
    private String encodeText(String input) {
        String result;
        // Inputs without "<span" are encoded whole.
        if (input.contains("<span")) {
            // The non-greedy .*? ends an opening tag at its first '>', and since '.' does not
            // match line breaks, a span tag split across lines is not matched and is encoded as
            // plain text.
            Pattern pattern = Pattern.compile("(<span.*?>|</span>)");
            Matcher m = pattern.matcher(input);
            StringBuilder sb = new StringBuilder(input.length());
            int startIndex = 0;
            while (m.find()) {
                String strSinceLastMatch = input.substring(startIndex, m.start());
                strSinceLastMatch = StringUtils.encodeForXml(strSinceLastMatch);
                // append the string that occurred since the last match
                sb.append(strSinceLastMatch);
                // append the match as is
                sb.append(m.group(0));
                // track where we left off
                startIndex = m.end();
            }
            // copy the rest of the string into the target
            String strSinceLastMatch = input.substring(startIndex);
            strSinceLastMatch = StringUtils.encodeForXml(strSinceLastMatch);
            sb.append(strSinceLastMatch);
            result = sb.toString();
        }
        else {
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

    /**
     * The tag form is chosen from mUseShortTags at each call, so toggling it between calls changes
     * later output.
     */
    private String tag(LiftTag t) {
        return(mUseShortTags ? t.getShortTag() : t.getTag());
    }
    private String openTag(LiftTag t) {
        return "<" + tag(t) + ">";
    }
    private String closeTag(LiftTag t) {
        return "</" + tag(t) + ">";
    }
}
