/*
 * Turns a marker-based Toolbox text file into one LIFT XML string, read with the charset from the
 * options. readRecords groups marker lines into records, and each subentry becomes its own record
 * linked to its top main record. getLexemeIds then numbers every kept record and stores that id in
 * the record's mId. The writer methods emit one entry per record, reading that id for subentry
 * links and the lexeme map for relation refs, so numbering must finish before any entry is
 * written. The options map markers to import fields, and any marker without a mapping is treated
 * as a custom field.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ToolboxToLiftConverter {
    private static final String LINE_BREAK = "\n";

    /**
     * Entry numbers here restart at 1 over the same list that getLexemeIds walked, so the id
     * written for the third record ("sfm-3") matches the mId stored on it.
     */
    public String convert(File fileSource, ToolboxImportOptions options) throws IOException {
        List<ToolboxRecord> records = readRecords(fileSource, options);
        StringBuilder lift = new StringBuilder();
        lift.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(LINE_BREAK);
        lift.append("<lift version=\"0.13\" producer=\"Dictionary App Builder\">").append(LINE_BREAK);
        // All ids are assigned before the first entry is written, so a relation or subentry link
        // can point to an entry that appears later in the file.
        Map<String, String> lexemeIds = getLexemeIds(records, options);
        int entryNumber = 1;
        for (ToolboxRecord record : records) {
            writeEntry(lift, record, options, entryNumber, lexemeIds);
            entryNumber++;
        }
        lift.append("</lift>").append(LINE_BREAK);
        return lift.toString();
    }

    /**
     * Lines before the first lexeme marker are dropped because current is still null, and a record
     * whose lexeme is blank is never added.
     */
    private List<ToolboxRecord> readRecords(File fileSource, ToolboxImportOptions options) throws IOException {
        List<ToolboxRecord> records = new ArrayList<>();
        ToolboxRecord current = null;
        String previousMarker = "";
        try (ToolboxLineReader reader = new ToolboxLineReader(fileSource, options.getCharset())) {
            String line;
            while ((line = reader.readLine()) != null) {
                ToolboxLine sfmLine = ToolboxLine.fromText(line);
                if (sfmLine != null) {
                    ToolboxImportField field = getField(options, sfmLine.getMarker());
                    if (field == ToolboxImportField.LEXEME) {
                        if (current != null && current.hasLexeme(options))
                            records.add(current);
                        // A lexeme marker always starts a top-level record, even while a subentry
                        // record is open.
                        current = new ToolboxRecord(null);
                    } else if (field == ToolboxImportField.SUBENTRY && current != null) {
                        if (current.hasLexeme(options))
                            records.add(current);
                        // getMainRecord returns the main record of a subentry, so a second
                        // subentry still points to the top entry rather than to the previous
                        // subentry.
                        current = new ToolboxRecord(current.getMainRecord());
                    }
                    if (current != null) {
                        // The marker that opened the record is stored too, so the lexeme is read
                        // back from the record's own values.
                        current.add(sfmLine.getMarker(), sfmLine.getText(), field);
                        previousMarker = sfmLine.getMarker();
                    }
                } else if (current != null && StringUtils.isNotBlank(previousMarker) && StringUtils.isNotBlank(line)) {
                    // Continuation line without a marker belongs to the previous marker
                    current.append(previousMarker, line.trim());
                }
            }
        }
        // The last open record has no following marker to close it, so it is added here under the
        // same blank-lexeme rule.
        if (current != null && current.hasLexeme(options))
            records.add(current);
        return records;
    }

    /**
     * Each record gets "sfm-N" in list order, but the lexeme map keeps only the first id per
     * trimmed lexeme: for records "go", "went", "go" the ids are sfm-1, sfm-2 and sfm-3, while the
     * map holds go to sfm-1 and went to sfm-2.
     */
    private Map<String, String> getLexemeIds(List<ToolboxRecord> records, ToolboxImportOptions options) {
        Map<String, String> result = new LinkedHashMap<>();
        int entryNumber = 1;
        for (ToolboxRecord record : records) {
            record.mId = "sfm-" + entryNumber;
            result.putIfAbsent(record.getLexeme(options).trim(), record.mId);
            entryNumber++;
        }
        return result;
    }

    private void writeEntry(StringBuilder lift, ToolboxRecord record, ToolboxImportOptions options,
            int entryNumber, Map<String, String> lexemeIds) {
        // Blank vernacular codes fall back to "und" so every form has a lang attribute.
        String vernacular = nonBlank(options.getVernacularLanguageCode(), "und");
        lift.append("  <entry id=\"sfm-").append(entryNumber).append("\"");
        // Only the first homonym value is used, and it becomes the order attribute.
        String homonym = record.getEntryFirst(options, ToolboxImportField.HOMONYM).trim();
        if (StringUtils.isNotBlank(homonym))
            lift.append(" order=\"").append(escape(homonym)).append("\"");
        lift.append(">").append(LINE_BREAK);
        writeMultiText(lift, "lexical-unit", vernacular, record.getLexeme(options), 4);
        String citation = record.getEntryFirst(options, ToolboxImportField.CITATION);
        if (StringUtils.isNotBlank(citation))
            writeMultiText(lift, "citation", vernacular, citation, 4);
        for (String pronunciation : record.getEntryAll(options, ToolboxImportField.PRONUNCIATION))
            writeMultiText(lift, "pronunciation", vernacular, pronunciation, 4);
        for (String audio : record.getEntryAll(options, ToolboxImportField.PRONUNCIATION_AUDIO))
            writePronunciationAudio(lift, audio);
        for (String variant : record.getEntryAll(options, ToolboxImportField.VARIANT))
            writeMultiText(lift, "variant", vernacular, variant, 4);
        int senseNumber = 1;
        for (ToolboxSense sense : record.getSenses()) {
            writeSense(lift, record, sense, options, entryNumber, senseNumber, vernacular, lexemeIds);
            senseNumber++;
        }
        // Without explicit senses the entry values already form the implicit sense, and writeSense
        // writes their custom fields, so writing them here as well would duplicate them.
        if (record.hasSenses())
            writeCustomFields(lift, record.mEntryValues, options, 4);
        writeMainEntryLink(lift, record);
        lift.append("  </entry>").append(LINE_BREAK);
    }

    /**
     * mId stays empty for a main record that was dropped for lacking a lexeme, so its subentries
     * get no component relation.
     */
    private void writeMainEntryLink(StringBuilder lift, ToolboxRecord record) {
        ToolboxRecord mainRecord = record.mMainRecord;
        if (mainRecord != null && StringUtils.isNotBlank(mainRecord.mId)) {
            indent(lift, 4).append("<relation type=\"_component-lexeme\" ref=\"").append(escape(mainRecord.mId))
                    .append("\"/>").append(LINE_BREAK);
        }
    }

    private void writeSense(StringBuilder lift, ToolboxRecord record, ToolboxSense sense,
            ToolboxImportOptions options, int entryNumber, int senseNumber, String vernacular,
            Map<String, String> lexemeIds) {
        // Sense ids combine entry and sense numbers, for example "sfm-3-2" for the second sense of
        // the third entry.
        lift.append("    <sense id=\"sfm-").append(entryNumber).append('-').append(senseNumber).append("\">")
                .append(LINE_BREAK);
        // Lookups through the sense fall back to entry-level values when the sense has none of
        // that field, so a part of speech given once before the senses applies to each of them.
        String partOfSpeech = sense.getFirst(record, options, ToolboxImportField.PART_OF_SPEECH);
        if (StringUtils.isNotBlank(partOfSpeech))
            lift.append("      <grammatical-info value=\"").append(escape(partOfSpeech)).append("\"/>")
                    .append(LINE_BREAK);
        writeSemanticDomains(lift, record, sense, options);
        for (ToolboxValue value : sense.getValues(record, options, ToolboxImportField.GLOSS))
            writeSingleText(lift, "gloss", value.mLanguage, value.mText, 6);
        List<ToolboxValue> definitions = sense.getValues(record, options, ToolboxImportField.DEFINITION);
        if (!definitions.isEmpty()) {
            lift.append("      <definition>").append(LINE_BREAK);
            for (ToolboxValue definition : definitions)
                writeSingleText(lift, "form", definition.mLanguage, definition.mText, 8);
            lift.append("      </definition>").append(LINE_BREAK);
        }
        List<ToolboxValue> reversals = sense.getValues(record, options, ToolboxImportField.REVERSAL);
        if (!reversals.isEmpty()) {
            lift.append("      <reversal>").append(LINE_BREAK);
            for (ToolboxValue reversal : reversals)
                writeSingleText(lift, "form", reversal.mLanguage, reversal.mText, 8);
            lift.append("      </reversal>").append(LINE_BREAK);
        }
        writeRelations(lift, sense, record, options, lexemeIds);
        writeExamples(lift, sense, record, options, vernacular);
        writePictures(lift, sense, record, options);
        writeCustomFields(lift, sense.mValues, options, 6);
        lift.append("    </sense>").append(LINE_BREAK);
    }

    /**
     * Example sentences are written in the vernacular language, and each translation keeps the
     * language configured for its own marker.
     */
    private void writeExamples(StringBuilder lift, ToolboxSense sense, ToolboxRecord record,
            ToolboxImportOptions options, String vernacular) {
        for (ToolboxExample example : sense.getExamples(record, options)) {
            lift.append("      <example>").append(LINE_BREAK);
            writeSingleText(lift, "form", vernacular, example.mText, 8);
            for (ToolboxValue translation : example.mTranslations) {
                lift.append("        <translation>").append(LINE_BREAK);
                writeSingleText(lift, "form", translation.mLanguage, translation.mText, 10);
                lift.append("        </translation>").append(LINE_BREAK);
            }
            lift.append("      </example>").append(LINE_BREAK);
        }
    }

    /**
     * Any directory part of the name is dropped and the file is placed under "audio/", so
     * "C:\rec\a.wav" would become "audio/a.wav" if the helper strips backslash paths.
     */
    private void writePronunciationAudio(StringBuilder lift, String filename) {
        if (StringUtils.isNotBlank(filename)) {
            String destinationFilename = "audio/" + StringUtils.filenameWithoutPath(filename.trim());
            indent(lift, 4).append("<pronunciation><media href=\"").append(escape(destinationFilename))
                    .append("\"/></pronunciation>").append(LINE_BREAK);
        }
    }

    /**
     * Pictures are handled like audio but placed under "pictures/", and blank names are skipped.
     */
    private void writePictures(StringBuilder lift, ToolboxSense sense, ToolboxRecord record,
            ToolboxImportOptions options) {
        for (String filename : sense.getAll(record, options, ToolboxImportField.PICTURE)) {
            if (StringUtils.isNotBlank(filename)) {
                String destinationFilename = "pictures/" + StringUtils.filenameWithoutPath(filename.trim());
                indent(lift, 6).append("<illustration href=\"").append(escape(destinationFilename)).append("\"/>")
                        .append(LINE_BREAK);
            }
        }
    }

    private void writeSemanticDomains(StringBuilder lift, ToolboxRecord record, ToolboxSense sense,
            ToolboxImportOptions options) {
        for (String value : sense.getAll(record, options, ToolboxImportField.SEMANTIC_DOMAIN)) {
            if (StringUtils.isNotBlank(value)) {
                // "1.2.3 Sky" is written as a semantic-domain-ddp4 trait, while "Sky" alone gets
                // the plain semantic-domain trait.
                String traitName = isDdp4SemanticDomain(value) ? "semantic-domain-ddp4" : "semantic-domain";
                indent(lift, 6).append("<trait name=\"").append(traitName)
                        .append("\" value=\"").append(escape(value)).append("\"/>")
                        .append(LINE_BREAK);
            }
        }
    }

    // Numbered domains such as "1.2.3" or "1.2.3 Name"
    private boolean isDdp4SemanticDomain(String value) {
        // "1.2" matches, while "1." and "A1" do not, because each dot must be followed by digits
        // and the value must start with a digit.
        return value.trim().matches("\\d+(?:\\.\\d+)*(?:\\s+.*)?");
    }

    /**
     * Four relation kinds are written in a fixed order, each read with the sense-then-entry
     * fallback.
     */
    private void writeRelations(StringBuilder lift, ToolboxSense sense, ToolboxRecord record,
            ToolboxImportOptions options, Map<String, String> lexemeIds) {
        writeRelations(lift, sense.getAll(record, options, ToolboxImportField.SYNONYM),
                "synonym", lexemeIds, options);
        writeRelations(lift, sense.getAll(record, options, ToolboxImportField.ANTONYM),
                "antonym", lexemeIds, options);
        writeRelations(lift, sense.getAll(record, options, ToolboxImportField.CROSS_REFERENCE),
                "cross-reference", lexemeIds, options);
        writeRelations(lift, sense.getAll(record, options, ToolboxImportField.MAIN_ENTRY),
                "main-entry", lexemeIds, options);
    }

    /**
     * A target is resolved by its trimmed text against the lexeme map, so a duplicated lexeme
     * always links to its first entry.
     */
    private void writeRelations(StringBuilder lift, List<String> values, String type,
            Map<String, String> lexemeIds, ToolboxImportOptions options) {
        for (String value : values) {
            String ref = lexemeIds.get(value.trim());
            if (StringUtils.isNotBlank(ref)) {
                indent(lift, 6).append("<relation type=\"").append(type).append("\" ref=\"")
                        .append(escape(ref)).append("\"/>").append(LINE_BREAK);
            } else if (StringUtils.isNotBlank(value)) {
                // Target not found among the entries: keep the text as a field
                indent(lift, 6).append("<field type=\"").append(type).append("\">").append(LINE_BREAK);
                // Unresolved targets are written in the gloss language, not the vernacular.
                writeSingleText(lift, "form", options.getGlossLanguageCode(), value, 8);
                indent(lift, 6).append("</field>").append(LINE_BREAK);
            }
        }
    }

    /**
     * Only markers mapped to no known field are written here, and each value gets its own field
     * element named after its marker.
     */
    private void writeCustomFields(StringBuilder lift, Map<String, List<String>> values,
            ToolboxImportOptions options, int spaces) {
        for (Map.Entry<String, List<String>> item : values.entrySet()) {
            ToolboxImportField field = getField(options, item.getKey());
            if (field == ToolboxImportField.CUSTOM) {
                for (String value : item.getValue()) {
                    indent(lift, spaces).append("<field type=\"").append(escape(item.getKey())).append("\">")
                            .append(LINE_BREAK);
                    writeSingleText(lift, "form", options.getMarkerGlossLanguage(item.getKey()),
                            value, spaces + 2);
                    indent(lift, spaces).append("</field>").append(LINE_BREAK);
                }
            }
        }
    }

    /**
     * A blank value writes nothing, not even the wrapping element.
     */
    private void writeMultiText(StringBuilder lift, String tag, String language, String value,
            int spaces) {
        if (StringUtils.isNotBlank(value)) {
            indent(lift, spaces).append('<').append(tag).append('>').append(LINE_BREAK);
            writeSingleText(lift, "form", language, value, spaces + 2);
            indent(lift, spaces).append("</").append(tag).append('>').append(LINE_BREAK);
        }
    }

    private void writeSingleText(StringBuilder lift, String tag, String language, String value,
            int spaces) {
        if (StringUtils.isNotBlank(value)) {
            indent(lift, spaces).append('<').append(tag).append(" lang=\"").append(escape(language))
                    .append("\"><text>").append(escape(value)).append("</text></").append(tag)
                    .append('>').append(LINE_BREAK);
        }
    }

    private StringBuilder indent(StringBuilder lift, int spaces) {
        for (int index = 0; index < spaces; index++)
            lift.append(' ');
        return lift;
    }

    /**
     * Marker lookup is exact, so a marker missing from the options map becomes CUSTOM.
     */
    private ToolboxImportField getField(ToolboxImportOptions options, String marker) {
        ToolboxImportField field = options.getMarkerFields().get(marker);
        return field != null ? field : ToolboxImportField.CUSTOM;
    }

    private String nonBlank(String value, String fallback) {
        return StringUtils.isNotBlank(value) ? value : fallback;
    }

    /**
     * A null value is written as empty text, and both quote characters are escaped so the result
     * is usable in attribute values and in element text.
     */
    private String escape(String value) {
        // Ampersand must be replaced first; doing it later would turn the ampersands of the other
        // entities into "&amp;amp;" sequences.
        String result = StringUtils.removeInvalidXmlChars(value != null ? value : "");
        result = result.replace("&", "&amp;");
        result = result.replace("\"", "&quot;");
        result = result.replace("'", "&apos;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");
        return result;
    }

    /**
     * Values are kept twice: grouped by marker in mEntryValues for lookups, and in input order in
     * mEntryFields so examples can pair each example line with the glosses after it.
     */
    private class ToolboxRecord {
        private final Map<String, List<String>> mEntryValues = new LinkedHashMap<>();
        private final List<ToolboxField> mEntryFields = new ArrayList<>();
        private final List<ToolboxSense> mSenses = new ArrayList<>();
        private final ToolboxRecord mMainRecord;
        private ToolboxSense mCurrentSense;
        private String mSubentryMarker = "";
        private String mSubentryLexeme = "";
        /**
         * Empty until getLexemeIds numbers the record, and only kept records are numbered.
         */
        private String mId = "";

        ToolboxRecord(ToolboxRecord mainRecord) {
            mMainRecord = mainRecord;
        }

        ToolboxRecord getMainRecord() {
            return mMainRecord != null ? mMainRecord : this;
        }

        /**
         * Once a sense marker appears, every later marker goes into that sense, so entry-level
         * lookups such as the homonym or citation only see markers placed before the first sense.
         */
        void add(String marker, String value, ToolboxImportField field) {
            if (field == ToolboxImportField.SUBENTRY) {
                mSubentryMarker = marker;
                // The subentry marker's text becomes the subentry lexeme and is not stored among
                // the entry values.
                mSubentryLexeme = value;
            } else if (field == ToolboxImportField.SENSE) {
                // The sense marker's own text is discarded, since it only opens a new sense.
                mCurrentSense = new ToolboxSense();
                mSenses.add(mCurrentSense);
            } else if (mCurrentSense != null) {
                mCurrentSense.add(marker, value);
            } else {
                addValue(mEntryValues, mEntryFields, marker, value);
            }
        }

        void append(String marker, String text) {
            // A continuation extends the subentry lexeme only while no sense has started and the
            // subentry marker never appeared as an ordinary entry value.
            if (marker.equals(mSubentryMarker) && mCurrentSense == null && !mEntryValues.containsKey(marker)) {
                mSubentryLexeme += " " + text;
            } else {
                Map<String, List<String>> values = mCurrentSense != null ? mCurrentSense.mValues : mEntryValues;
                List<ToolboxField> fields = mCurrentSense != null ? mCurrentSense.mFields : mEntryFields;
                appendValue(values, fields, marker, text);
            }
        }

        boolean hasLexeme(ToolboxImportOptions options) {
            return StringUtils.isNotBlank(getLexeme(options));
        }

        String getLexeme(ToolboxImportOptions options) {
            // A subentry reports the text of its subentry marker, while a main record reports its
            // first lexeme value.
            return mMainRecord != null ? mSubentryLexeme : getEntryFirst(options, ToolboxImportField.LEXEME);
        }

        boolean hasSenses() {
            return !mSenses.isEmpty();
        }

        String getEntryFirst(ToolboxImportOptions options, ToolboxImportField requiredField) {
            List<String> values = getEntryAll(options, requiredField);
            return !values.isEmpty() ? values.get(0) : "";
        }

        List<String> getEntryAll(ToolboxImportOptions options, ToolboxImportField requiredField) {
            return getAll(mEntryValues, options, requiredField);
        }

        // Without explicit senses the entry values form a single sense
        List<ToolboxSense> getSenses() {
            // The implicit sense shares the record's own map and list, which is what the identity
            // checks in ToolboxSense rely on to avoid falling back onto themselves.
            List<ToolboxSense> result = mSenses;
            if (result.isEmpty()) {
                result = new ArrayList<>();
                result.add(new ToolboxSense(mEntryValues, mEntryFields));
            }
            return result;
        }
    }

    /**
     * A sense built with the no-argument constructor owns its maps, and one built from entry
     * values shares them with the record.
     */
    private class ToolboxSense {
        private final Map<String, List<String>> mValues;
        private final List<ToolboxField> mFields;

        ToolboxSense() {
            mValues = new LinkedHashMap<>();
            mFields = new ArrayList<>();
        }

        ToolboxSense(Map<String, List<String>> values, List<ToolboxField> fields) {
            mValues = values;
            mFields = fields;
        }

        void add(String marker, String value) {
            addValue(mValues, mFields, marker, value);
        }

        String getFirst(ToolboxRecord record, ToolboxImportOptions options, ToolboxImportField requiredField) {
            List<String> values = getAll(record, options, requiredField);
            return !values.isEmpty() ? values.get(0) : "";
        }

        /**
         * The entry fallback applies only to senses that do not share the record's maps, since the
         * implicit sense would otherwise read the same values twice.
         */
        List<String> getAll(ToolboxRecord record, ToolboxImportOptions options, ToolboxImportField requiredField) {
            List<String> result = ToolboxToLiftConverter.this.getAll(mValues, options, requiredField);
            if (result.isEmpty() && mValues != record.mEntryValues)
                result = record.getEntryAll(options, requiredField);
            return result;
        }

        /**
         * The fallback picks one map as a whole, so the languages come from the markers of
         * whichever map supplied the values.
         */
        List<ToolboxValue> getValues(ToolboxRecord record, ToolboxImportOptions options,
                ToolboxImportField requiredField) {
            Map<String, List<String>> values = mValues;
            if (ToolboxToLiftConverter.this.getAll(values, options, requiredField).isEmpty()
                    && values != record.mEntryValues)
                values = record.mEntryValues;
            return ToolboxToLiftConverter.this.getValues(values, options, requiredField);
        }

        /**
         * Examples fall back to the entry's fields only when the sense has no example marker at
         * all.
         */
        List<ToolboxExample> getExamples(ToolboxRecord record, ToolboxImportOptions options) {
            List<ToolboxField> fields = mFields;
            if (!containsField(fields, options, ToolboxImportField.EXAMPLE) && fields != record.mEntryFields)
                fields = record.mEntryFields;
            List<ToolboxExample> examples = new ArrayList<>();
            ToolboxExample currentExample = null;
            // A gloss attaches to the most recent example, and a gloss before any example is
            // ignored.
            for (ToolboxField field : fields) {
                ToolboxImportField importField = getField(options, field.mMarker);
                if (importField == ToolboxImportField.EXAMPLE) {
                    currentExample = new ToolboxExample(field.mText);
                    examples.add(currentExample);
                } else if (importField == ToolboxImportField.EXAMPLE_GLOSS && currentExample != null) {
                    currentExample.mTranslations.add(new ToolboxValue(field.mText,
                            options.getMarkerGlossLanguage(field.mMarker)));
                }
            }
            return examples;
        }
    }

    /**
     * Map and ordered list are updated together so both views hold the same values.
     */
    private void addValue(Map<String, List<String>> values, List<ToolboxField> fields, String marker,
            String value) {
        List<String> markerValues = values.computeIfAbsent(marker, key -> new ArrayList<>());
        markerValues.add(value);
        fields.add(new ToolboxField(marker, value));
    }

    /**
     * A continuation with no earlier value for its marker is dropped. Otherwise "\ex Hello"
     * followed by the line "world" yields "Hello world" in the last map value.
     */
    private void appendValue(Map<String, List<String>> values, List<ToolboxField> fields, String marker,
            String text) {
        List<String> markerValues = values.get(marker);
        if (markerValues == null || markerValues.isEmpty())
            return;
        int lastIndex = markerValues.size() - 1;
        String value = markerValues.get(lastIndex) + " " + text;
        markerValues.set(lastIndex, value);
        // The newest field with that marker is updated too, so examples built from the ordered
        // list see the joined text.
        for (int index = fields.size() - 1; index >= 0; index--) {
            ToolboxField field = fields.get(index);
            if (field.mMarker.equals(marker)) {
                field.mText = value;
                return;
            }
        }
    }

    private boolean containsField(List<ToolboxField> fields, ToolboxImportOptions options,
            ToolboxImportField requiredField) {
        boolean result = false;
        for (ToolboxField field : fields)
            if (getField(options, field.mMarker) == requiredField) {
                result = true;
                break;
            }
        return result;
    }

    /**
     * Values come grouped by marker in order of the marker's first appearance, not in line order
     * across different markers.
     */
    private List<String> getAll(Map<String, List<String>> values, ToolboxImportOptions options,
            ToolboxImportField requiredField) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> item : values.entrySet())
            if (getField(options, item.getKey()) == requiredField)
                result.addAll(item.getValue());
        return result;
    }

    /**
     * Each value carries the language configured for its marker, so one field type can mix
     * languages.
     */
    private List<ToolboxValue> getValues(Map<String, List<String>> values, ToolboxImportOptions options,
            ToolboxImportField requiredField) {
        List<ToolboxValue> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> item : values.entrySet()) {
            if (getField(options, item.getKey()) == requiredField) {
                String language = options.getMarkerGlossLanguage(item.getKey());
                for (String value : item.getValue())
                    result.add(new ToolboxValue(value, language));
            }
        }
        return result;
    }

    private static class ToolboxValue {
        private final String mText;
        private final String mLanguage;

        ToolboxValue(String text, String language) {
            mText = text;
            mLanguage = language;
        }
    }

    private static class ToolboxField {
        private final String mMarker;
        /**
         * Not final because continuation lines rewrite it in place.
         */
        private String mText;

        ToolboxField(String marker, String text) {
            mMarker = marker;
            mText = text;
        }
    }

    private static class ToolboxExample {
        private final String mText;
        private final List<ToolboxValue> mTranslations = new ArrayList<>();

        ToolboxExample(String text) {
            mText = text;
        }
    }
}
