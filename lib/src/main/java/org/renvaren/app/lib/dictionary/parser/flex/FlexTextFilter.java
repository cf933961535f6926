/*
 * Rewrites a FieldWorks XML stream as SAX events pass through, putting edited text values into the
 * matching text elements; the values come from a map keyed by object id, field name and writing
 * system. AUni values are swapped whole. AStr and Str elements of updated fields are buffered run
 * by run and edited so that, where possible, only the run holding the change is altered. Values
 * with no matching element are written when their field ends or, for fields absent from an object,
 * when the object ends. Every address consumed is recorded in one shared set, which rejects
 * duplicates during parsing and lets checkComplete report updates that never matched.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/** Implements text replacement from a plan of edited text facts. */
final class FlexTextFilter extends FlexEditFilter {
    /**
     * New text per address; an empty value is accepted and clears the text.
     */
    private final Map<FlexTextAddress, String> mUpdates;
    /**
     * Object ids for which a missing field that cannot be added throws UNSUPPORTED_TEXT instead of
     * being skipped.
     */
    private final Set<String> mNewObjectIds;
    /**
     * Object and field keys with at least one update, so only the AStr and Str elements of those
     * fields are buffered as runs.
     */
    private final Set<String> mUpdatedFields = new HashSet<>();
    /**
     * Addresses already replaced or written; a second add of the same address signals a duplicate
     * in the source, and checkComplete compares this set with the update keys.
     */
    private final Set<FlexTextAddress> mFound = new HashSet<>();
    /**
     * Text element name per custom field key, or an empty string once two different element names
     * have been seen for that key.
     */
    private final Map<String, String> mCustomFieldTextElements = new HashMap<>();
    /**
     * Field names present in the current rt object, cleared at each rt start, so
     * writeMissingFields never adds a second copy of a field that exists.
     */
    private final Set<String> mObjectFields = new HashSet<>();
    /**
     * Pending text for the open AUni element; while set, that element's own characters are
     * dropped.
     */
    private String mReplacement;
    /**
     * Non-null only while an updated AStr or Str element is being buffered.
     */
    private MultiRunText mMultiRunText;

    /**
     * Field keys are computed once here so onStartElement can decide with one set lookup whether a
     * text element needs buffering.
     */
    FlexTextFilter(XMLReader parent, Map<FlexTextAddress, String> updates,
            Set<String> newObjectIds) {
        super(parent);
        mUpdates = updates;
        mNewObjectIds = newObjectIds;
        for (FlexTextAddress address : updates.keySet()) {
            mUpdatedFields.add(address.getFieldKey());
        }
    }

    @Override
    protected Start onStartElement(String qName, Attributes attributes) throws SAXException {
        Start result = Start.PASS;
        FlexElementPath path = getPath();
        String objectId = path.getObjectId();
        // Inside buffered text only one level of Run elements can be rebuilt, so any other
        // element, or a Run inside a Run, fails.
        if (mMultiRunText != null) {
            if (!"Run".equals(qName) || mMultiRunText.hasOpenRun()) {
                throw fail(FlexEditException.Reason.UNSUPPORTED_TEXT,
                        "Unexpected content in a FieldWorks text: " + qName);
            }
            mMultiRunText.startRun(attributes);
            // HANDLED rather than PASS, since writeMultiRunText writes each kept Run itself.
            result = Start.HANDLED;
        } else if ("rt".equals(qName)) {
            mObjectFields.clear();
        } else if (isStartingObjectField()) {
            // Custom fields are told apart by their name attribute, e.g. Custom with name Notes is
            // stored as Custom:Notes.
            mObjectFields.add(fieldNameOf(qName, attributes));
        } else if (objectId != null && path.isObjectField(0) && isTextElement(qName)) {
            String fieldName = path.getFieldName(0);
            if ("Custom".equals(path.getName(0))) {
                rememberCustomFieldTextElement(objectId, fieldName, qName);
            }
            // A missing ws attribute becomes an empty writing system rather than null, so the
            // address can still be looked up.
            if ("AUni".equals(qName)) {
                startUnicodeAlternative(new FlexTextAddress(objectId, fieldName,
                        valueOf(attributes.getValue("ws"))));
            } else if (mUpdatedFields.contains(FlexTextAddress.getFieldKey(objectId, fieldName))) {
                // For AStr the ws attribute applies to every run, while Str runs carry their own
                // ws; the stored depth lets onEndElement tell this element's end from a Run's end.
                mMultiRunText = new MultiRunText(fieldName,
                        "AStr".equals(qName) ? attributes.getValue("ws") : null,
                        path.getDepth() + 1);
            }
        }
        return result;
    }

    private static String fieldNameOf(String qName, Attributes attributes) {
        String name = attributes.getValue("name");
        return "Custom".equals(qName) && name != null ? "Custom:" + name : qName;
    }

    private static boolean isTextElement(String qName) {
        return "AUni".equals(qName) || "AStr".equals(qName) || "Str".equals(qName);
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    /**
     * Meeting a planned address a second time means the source no longer matches the plan, so it
     * fails as OUT_OF_DATE.
     */
    private void startUnicodeAlternative(FlexTextAddress address) throws SAXException {
        if (mUpdates.containsKey(address)) {
            if (!mFound.add(address)) {
                throw fail(FlexEditException.Reason.OUT_OF_DATE,
                        "A FieldWorks text value occurs more than once: " + address);
            }
            mReplacement = mUpdates.get(address);
        }
    }

    @Override
    protected void onCharacters(char[] chars, int start, int length) throws SAXException {
        // Characters inside buffered text go to the open run, and those between runs are dropped;
        // characters of an AUni with a pending replacement are dropped so only the new value is
        // written.
        if (mMultiRunText != null) {
            mMultiRunText.appendText(chars, start, length);
        } else if (mReplacement == null) {
            writeCharacters(chars, start, length);
        }
    }

    @Override
    protected boolean onEndElement(String qName) throws SAXException {
        boolean result = true;
        FlexElementPath path = getPath();
        if (mMultiRunText != null) {
            // Reaching the stored depth means the text element itself is closing; any other end
            // seen here closes a Run.
            if (path.getDepth() == mMultiRunText.getDepth()) {
                writeMultiRunText();
                mMultiRunText = null;
            } else {
                mMultiRunText.endRun();
                // False for Run ends, whose tags are rebuilt by writeMultiRunText.
                result = false;
            }
        } else if (mReplacement != null && "AUni".equals(qName)) {
            writeText(mReplacement);
            mReplacement = null;
        } else if (isEndingObjectField() && path.getObjectId() != null) {
            writeMissingAlternatives(path.getObjectId(), path.getFieldName(0));
        } else if (isEndingObject() && path.getObjectId() != null) {
            writeMissingFields(path.getObjectId(), path.getObjectClass());
        }
        return result;
    }

    /**
     * Example: a first AUni stores AUni for the key; a later AStr in the same field replaces it
     * with an empty string, which writeMissingAlternatives treats as ambiguous. Empty field names
     * are skipped.
     */
    private void rememberCustomFieldTextElement(String objectId, String fieldName, String textElement) {
        if (!fieldName.isEmpty()) {
            String key = FlexTextAddress.getFieldKey(objectId, fieldName);
            String previous = mCustomFieldTextElements.putIfAbsent(key, textElement);
            if (previous != null && !previous.equals(textElement)) {
                mCustomFieldTextElements.put(key, "");
            }
        }
    }

    /**
     * Custom fields copy the element type seen in the source, while standard fields are checked
     * with FlexTextField. A standard field that cannot be added leaves its updates out of mFound;
     * writeMissingFields skips fields already present, so checkComplete later fails for them.
     */
    private void writeMissingAlternatives(String objectId, String fieldName) throws SAXException {
        boolean isCustom = fieldName.startsWith("Custom:");
        String customTextElement = mCustomFieldTextElements.get(
                FlexTextAddress.getFieldKey(objectId, fieldName));
        boolean canAdd = isCustom || FlexTextField.canAdd(fieldName, getPath().getObjectClass());
        for (Map.Entry<FlexTextAddress, String> update : getMissingUpdates(objectId, fieldName).entrySet()) {
            String writingSystem = update.getKey().getWritingSystem();
            String text = update.getValue();
            if (isCustom && "AUni".equals(customTextElement)) {
                writeUnicodeAlternative(writingSystem, text);
            } else if (isCustom && "AStr".equals(customTextElement)) {
                writeStringAlternative(writingSystem, text);
            } else if (isCustom && "Str".equals(customTextElement)) {
                writeStart("Str");
                writeRun(writingSystem, text);
                writeEnd("Str");
            } else if (isCustom) {
                throw fail(FlexEditException.Reason.UNSUPPORTED_TEXT,
                        "The FieldWorks custom-field text format is missing or ambiguous: "
                                + update.getKey());
            } else if (canAdd) {
                writeAlternative(fieldName, writingSystem, text);
            }
            // isCustom implies canAdd, so every custom value written here is marked found.
            if (canAdd) {
                mFound.add(update.getKey());
            }
        }
    }

    /**
     * Collects the unfound updates of this object whose field never appeared in it, grouped per
     * field in the update map's iteration order, then writes each field element with its
     * alternatives.
     */
    private void writeMissingFields(String objectId, String objectClass) throws SAXException {
        Map<String, Map<FlexTextAddress, String>> fields = new LinkedHashMap<>();
        for (Map.Entry<FlexTextAddress, String> update : mUpdates.entrySet()) {
            FlexTextAddress address = update.getKey();
            if (objectId.equals(address.getObjectId())
                    && !mFound.contains(address)
                    && !mObjectFields.contains(address.getFieldName())) {
                if (!FlexTextField.canAdd(address.getFieldName(), objectClass)) {
                    // For existing objects the update is skipped and left for checkComplete to
                    // report.
                    if (mNewObjectIds.contains(objectId)) {
                        throw fail(FlexEditException.Reason.UNSUPPORTED_TEXT,
                                "This FieldWorks field cannot be added to a new object: " + address);
                    }
                    continue;
                }
                fields.computeIfAbsent(address.getFieldName(), key -> new LinkedHashMap<>())
                        .put(address, update.getValue());
            }
        }
        for (Map.Entry<String, Map<FlexTextAddress, String>> field : fields.entrySet()) {
            writeStart(field.getKey());
            for (Map.Entry<FlexTextAddress, String> alternative : field.getValue().entrySet()) {
                writeAlternative(field.getKey(), alternative.getKey().getWritingSystem(),
                        alternative.getValue());
                mFound.add(alternative.getKey());
            }
            writeEnd(field.getKey());
        }
    }

    private void writeAlternative(String fieldName, String writingSystem, String text)
            throws SAXException {
        // MULTI_UNICODE fields take AUni alternatives, all other kinds AStr.
        if (FlexTextField.getKind(fieldName) == FlexTextField.Kind.MULTI_UNICODE) {
            writeUnicodeAlternative(writingSystem, text);
        } else {
            writeStringAlternative(writingSystem, text);
        }
    }

    /**
     * Unfound updates for one field of one object, in the update map's iteration order.
     */
    private Map<FlexTextAddress, String> getMissingUpdates(String objectId, String fieldName) {
        Map<FlexTextAddress, String> result = new LinkedHashMap<>();
        for (Map.Entry<FlexTextAddress, String> update : mUpdates.entrySet()) {
            FlexTextAddress address = update.getKey();
            if (objectId.equals(address.getObjectId())
                    && fieldName.equals(address.getFieldName())
                    && !mFound.contains(address)) {
                result.put(address, update.getValue());
            }
        }
        return result;
    }

    private void writeMultiRunText() throws SAXException {
        MultiRunText text = mMultiRunText;
        // An empty AStr still has a known writing system, so an empty run is made for an update to
        // fill; an empty Str has none and stays empty here.
        if (text.getRuns().isEmpty() && text.getAlternative() != null) {
            text.startRun(createWritingSystemAttributes(text.getAlternative()));
            text.endRun();
        }
        // Group the runs by writing system; an AStr element gives one writing system for all its runs.
        Map<String, List<TextRun>> alternatives = new LinkedHashMap<>();
        for (TextRun run : text.getRuns()) {
            String writingSystem = text.getAlternative() != null
                    ? text.getAlternative() : run.mAttributes.getValue("ws");
            // Runs without a ws attribute are never edited but are still written unchanged below.
            if (writingSystem != null) {
                alternatives.computeIfAbsent(writingSystem, key -> new ArrayList<>()).add(run);
            }
        }
        for (Map.Entry<String, List<TextRun>> alternative : alternatives.entrySet()) {
            FlexTextAddress address = new FlexTextAddress(getPath().getObjectId(),
                    text.getFieldName(), alternative.getKey());
            // Only planned writing systems are edited; the duplicate check matches the one used
            // for AUni values.
            if (mUpdates.containsKey(address)) {
                if (!mFound.add(address)) {
                    throw fail(FlexEditException.Reason.OUT_OF_DATE,
                            "A FieldWorks text value occurs more than once: " + address);
                }
                editRuns(alternative.getValue(), mUpdates.get(address), alternative.getKey());
            }
        }
        // Runs are written in their source order with their own attributes, skipping removed ones.
        for (TextRun run : text.getRuns()) {
            if (!run.mRemoved) {
                writeStart("Run", run.mAttributes);
                writeText(run.mText.toString());
                writeEnd("Run");
            }
        }
    }

    /**
     * Tries a single-run edit first so the other runs keep their formatting; when that fails, the
     * fallback below collapses the runs.
     */
    private void editRuns(List<TextRun> runs, String newText, String writingSystem) {
        List<String> oldTexts = new ArrayList<>();
        for (TextRun run : runs) {
            oldTexts.add(run.mText.toString());
        }
        // An empty value bypasses the diff and takes the fallback, which keeps the first run with
        // empty text rather than removing it.
        List<String> newTexts = newText.isEmpty() ? null : editRunTexts(oldTexts, newText);
        if (newTexts != null) {
            for (int index = 0; index < runs.size(); index++) {
                runs.get(index).setText(newTexts.get(index));
                // A run emptied by the edit is dropped, e.g. runs a and b with new text a leave b
                // empty and removed.
                runs.get(index).mRemoved = newTexts.get(index).isEmpty();
            }
        } else {
            // The new value is empty or its change spans several runs: put the whole value into the
            // first run with plain writing-system attributes and remove the other runs.
            runs.get(0).mAttributes = createWritingSystemAttributes(writingSystem);
            runs.get(0).setText(newText);
            for (int index = 1; index < runs.size(); index++) {
                runs.get(index).mRemoved = true;
            }
        }
    }

    // Returns null when the changed area is not contained within a single Run element.
    static List<String> editRunTexts(List<String> runs, String newText) {
        // Finds the longest common prefix and suffix of the joined old text and the new text; the
        // changed span old[prefix, changeEnd) is replaced by new[prefix, newLength - suffix).
        String oldText = String.join("", runs);
        int maxCommon = Math.min(oldText.length(), newText.length());
        int prefix = 0;
        while (prefix < maxCommon && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is limited to maxCommon - prefix so prefix and suffix never overlap in either
        // string, e.g. old aa and new aaa give prefix 2 and suffix 0.
        while (suffix < maxCommon - prefix
                && oldText.charAt(oldText.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix)) {
            suffix++;
        }
        int changeEnd = oldText.length() - suffix;
        List<String> result = null;
        int runStart = 0;
        // The first run containing the whole changed span takes the edit. Runs "Hello " and world
        // with new "Hello there" give prefix 6, suffix 0 and changeEnd 11, so only run 1 fits and
        // becomes there. An insertion at a boundary joins the earlier run: ab, cd and new abXcd
        // give prefix 2, suffix 2, changeEnd 2 and abX, cd.
        for (int index = 0; result == null && index < runs.size(); index++) {
            String run = runs.get(index);
            int runEnd = runStart + run.length();
            if (runStart <= prefix && changeEnd <= runEnd) {
                result = new ArrayList<>(runs);
                result.set(index, run.substring(0, prefix - runStart)
                        + newText.substring(prefix, newText.length() - suffix)
                        + run.substring(changeEnd - runStart));
            }
            runStart = runEnd;
        }
        return result;
    }

    @Override
    void checkComplete() throws IOException {
        // Any planned address neither replaced nor written means the source changed since the plan
        // was made.
        if (!mFound.containsAll(mUpdates.keySet())) {
            Set<FlexTextAddress> missing = new HashSet<>(mUpdates.keySet());
            missing.removeAll(mFound);
            throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
                    "Some edited text fields no longer match the FieldWorks source: " + missing);
        }
    }

    /**
     * Buffer for the Run children of one AStr or Str element, holding the field name, the AStr
     * writing system if any, and the depth at which its end is expected.
     */
    private static final class MultiRunText {
        private final String mFieldName;
        private final String mAlternative;
        private final int mDepth;
        private final List<TextRun> mRuns = new ArrayList<>();
        private TextRun mOpenRun;

        MultiRunText(String fieldName, String alternative, int depth) {
            mFieldName = fieldName;
            mAlternative = alternative;
            mDepth = depth;
        }

        String getFieldName() {
            return mFieldName;
        }

        String getAlternative() {
            return mAlternative;
        }

        int getDepth() {
            return mDepth;
        }

        List<TextRun> getRuns() {
            return mRuns;
        }

        boolean hasOpenRun() {
            return mOpenRun != null;
        }

        void startRun(Attributes attributes) {
            // The attributes are copied because a SAX parser may reuse the Attributes object after
            // the callback returns.
            mOpenRun = new TextRun(new AttributesImpl(attributes));
            mRuns.add(mOpenRun);
        }

        void endRun() {
            mOpenRun = null;
        }

        void appendText(char[] chars, int start, int length) {
            // Text outside an open run, such as whitespace between Run elements, is discarded.
            if (mOpenRun != null) {
                mOpenRun.mText.append(chars, start, length);
            }
        }
    }

    /**
     * Attributes stay replaceable for the cross-run fallback in editRuns, and mRemoved keeps a run
     * out of the output.
     */
    private static final class TextRun {
        private AttributesImpl mAttributes;
        private final StringBuilder mText = new StringBuilder();
        private boolean mRemoved;

        TextRun(AttributesImpl attributes) {
            mAttributes = attributes;
        }

        void setText(String text) {
            mText.setLength(0);
            mText.append(text);
        }
    }
}
