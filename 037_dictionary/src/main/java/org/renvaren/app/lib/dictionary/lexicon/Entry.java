/*
 * Holds one lexicon entry: its headword forms, senses, the fields placed before and after the
 * senses, traits, sub-entry links, optional rendered HTML and per-search state. The optional parts
 * are created empty on first get, so the has methods, which also check for emptiness, test
 * presence without allocating. isSearchMatch either checks the lexical-name forms and then each
 * sense, or, when an XHTML parser is given, pre-screens the stored HTML with the pattern before
 * handing it to the parser. getSummaryGloss builds and caches a short gloss from the first sense.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlSearchEntryParser;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class Entry {

    /**
     * Matches a hyphenated 8-4-4-4-12 hex group only at the very end of the string; group 1
     * captures it.
     */
    private static final Pattern GUID_AT_END = Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$");
    private String mId;
    /**
     * Starts as empty, and setGuid ignores null, so getGuid never returns null.
     */
    private String mGuid = "";
    private int mEntryIndex;

    private MultiText mLexicalName;
    private MultiText mCitationForm;
    private final List<Sense> mSenses;
    private Fields mFieldsBeforeSenses;
    private Fields mFieldsAfterSenses;
    private Traits mTraits;

    private boolean mLinksResolved = false;

    private String mSummaryGloss;

    private int mHomonymIndex;
    public int getHomonymIndex() { return mHomonymIndex; }
    public boolean hasHomonymIndex() { return (mHomonymIndex > 0); }
    public void setHomonymIndex(int value) { mHomonymIndex = value; }
    /**
     * Starts as MATCHED_NONE. The XHTML search path reads this value after parsing to decide its
     * result.
     */
    private SearchMatch mSearchMatch = SearchMatch.MATCHED_NONE;
    public SearchMatch getSearchMatch() { return mSearchMatch; }
    public void setSearchMatch(SearchMatch searchMatch) { mSearchMatch = searchMatch; }

    private boolean mLoaded = false;
    private int mMainEntryIndex;
    /**
     * setMainEntry also updates mIsSubEntry from whether this is null.
     */
    private Object mMainEntry;
    private boolean mIsSubEntry = false;

    /**
     * -1 means no index has been set.
     */
    private int mIndexOfSubEntrysMainEntry = -1;

    private String mHtml = null;

    public Entry() {
        mLexicalName = null;
        mCitationForm = null;
        mHomonymIndex = 0;
        mSummaryGloss = null;
        mHtml = null;
        mIsSubEntry = false;
        mIndexOfSubEntrysMainEntry = -1;
        mSenses = new ArrayList<>(2);
        mFieldsBeforeSenses = null;
        mFieldsAfterSenses = null;
        mTraits = null;
    }

    public String getId() { return mId; }
    public void setId(String value) { mId = value; }

    public String getGuid() { return mGuid; }
    public void setGuid(String value) {
        if (value != null) mGuid = value;
    }
    public boolean hasGuid() { return StringUtils.isNotBlank(mGuid); }

    /**
     * Extracts the GUID from the end of an id and lowercases it with Locale.ROOT. A null id, or
     * one not ending in a GUID, gives "".
     */
    public static String extractGuidFromId(String id) {
        String guid = "";
        if (id != null) {
            Matcher m = GUID_AT_END.matcher(id);
            if (m.find()) {
                guid = m.group(1).toLowerCase(Locale.ROOT);
            }
        }
        return guid;
    }

    public int getEntryIndex() { return mEntryIndex; }
    public void setEntryIndex(int value) { mEntryIndex = value; }

    /**
     * Creates an empty MultiText on first call, so this never returns null but does allocate. Use
     * hasLexicalName to test without creating one.
     */
    public MultiText getLexicalName() {
        if (mLexicalName == null)
            mLexicalName = new MultiText();
        return mLexicalName;
    }
    public boolean hasLexicalName() {
        return (mLexicalName != null && mLexicalName.hasText());
    }

    public boolean hasCitationForm() {
        return (mCitationForm != null && mCitationForm.hasText());
    }

    public MultiText getCitationForm() {
        if (mCitationForm == null)
            mCitationForm = new MultiText();
        return mCitationForm;
    }

    /**
     * The citation form wins when it has any text; otherwise the lexical name is used, and it is
     * created empty if absent.
     */
    public String getName() {
        return (hasCitationForm() ?
                getCitationForm().getFirstText() : getLexicalName().getFirstText());
    }

    /**
     * Falls back to the lexical name when the citation form has text overall but is blank for this
     * writing system.
     */
    public String getName(WritingSystem ws) {
        String name;
        if (hasCitationForm()) {
            name = getCitationForm().getByWritingSystem(ws);
            if (StringUtils.isBlank(name))
                name = getLexicalName().getByWritingSystem(ws);
        }
        else {
            name = getLexicalName().getByWritingSystem(ws);
        }
        return name;
    }

    /**
     * Passes this entry to the new sense and appends it, so senses keep the order in which they
     * are added.
     */
    public Sense addSense() {
        Sense newSense = new Sense(this);
        mSenses.add(newSense);
        return newSense;
    }

    /**
     * Returns the live list, so changes to it change this entry.
     */
    public List<Sense> getSenses() { return mSenses; }

    public Sense getSense(int i) { return mSenses.get(i); }

    public boolean hasSenses() { return !mSenses.isEmpty();  }

    public Sense getLastSense() {
        return hasSenses() ? getSense(mSenses.size()-1) : null;
    }

    public boolean hasTraits() {
        return (mTraits != null && !mTraits.isEmpty());
    }

    public Traits getTraits() {
        if (mTraits == null)
            mTraits = new Traits();
        return mTraits;
    }

    /**
     * Only the fields before the senses are searched. The result is null when those are missing or
     * empty.
     */
    public Pronunciation getFirstPronunciation() {
        Pronunciation p = null;
        if (hasFieldsBeforeSenses())
            p = getFieldsBeforeSenses().getFirstPronunciation();
        return p;
    }

    public boolean hasPronunciation() {
        boolean result = false;
        if (hasFieldsBeforeSenses())
            result = getFieldsBeforeSenses().hasPronunciation();
        return result;
    }

    public boolean hasFieldsBeforeSenses() {
        return (mFieldsBeforeSenses != null && !mFieldsBeforeSenses.isEmpty());
    }

    public Fields getFieldsBeforeSenses() {
        if (mFieldsBeforeSenses == null)
            mFieldsBeforeSenses = new Fields();
        return mFieldsBeforeSenses;
    }

    public boolean hasFieldsAfterSenses() {
        return (mFieldsAfterSenses != null && !mFieldsAfterSenses.isEmpty());
    }
    public Fields getFieldsAfterSenses() {
        if (mFieldsAfterSenses == null)
            mFieldsAfterSenses = new Fields();
        return mFieldsAfterSenses;
    }

    /**
     * Worked examples: senses "1" noun and "2" noun give ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS.
     * Senses "1" noun and "2" verb give PART_OF_SPEECH_PER_SENSE_NUMBER. A single unnumbered sense
     * gives NO_SENSE_NUMBER. A sense "2" with a part of speech and no earlier "1" also gives
     * per-sense mode, because the first part of speech is still "".
     */
    public PartOfSpeechSenseNumberMode getPartOfSpeechSenseNumberMode() {
        PartOfSpeechSenseNumberMode result = PartOfSpeechSenseNumberMode.NO_SENSE_NUMBER;
        String firstPartOfSpeech = "";
        for (Sense sense : mSenses) {
            String thisPartOfSpeech = sense.getPartOfSpeech().getValue();
            String senseNumber = sense.getSenseNumber();
            // A number such as "1 a" is treated as the first sense.
            if (senseNumber.startsWith("1 "))
                senseNumber = "1";
            if (senseNumber.equals("1")) {
                result = PartOfSpeechSenseNumberMode.ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS;
                firstPartOfSpeech = thisPartOfSpeech;
            }
            if (!senseNumber.equals("1") && StringUtils.isNotBlank(senseNumber)
                    && StringUtils.isNotBlank(thisPartOfSpeech) && !thisPartOfSpeech.equals(firstPartOfSpeech)) {
                result = PartOfSpeechSenseNumberMode.PART_OF_SPEECH_PER_SENSE_NUMBER;
                break;
            }
        }
        return result;
    }

    public boolean getLinksResolved() { return mLinksResolved; }
    public void setLinksResolved(boolean value) { mLinksResolved = value; }

    public boolean isSearchMatch(DictionarySearchParameters searchParams,
            XhtmlSearchEntryParser parser) {
        boolean result;

        // A non-null parser selects the XHTML route; otherwise the entry's own forms and senses
        // are searched.
        if (parser != null)
            result = isSearchMatchInXhtml(searchParams, parser);
        else
           result = isSearchMatchInLift(searchParams);
        return result;
    }

    /**
     * A match on a lexical-name form sets MATCHED_LEXICAL_NAME and weighting 200 and skips the
     * senses. Otherwise each sense is asked in order until one matches. An entry without a lexical
     * name iterates a freshly created empty MultiText.
     */
    private boolean isSearchMatchInLift(DictionarySearchParameters searchParams) {
        boolean result = false;
        Pattern pattern = searchParams.getPattern();

        for (MultiTextItem item : this.getLexicalName()) {
            String str = item.getText();
            if (!StringUtils.isNotBlank(str))
                continue;
            // Text is accent-stripped unless accent matching is on, and find() accepts a match
            // anywhere in the form.
            str = (searchParams.isMatchAccents() ? str : StringUtils.stripAccents(str));
            result = pattern.matcher(str).find();
            if (result) {
                this.setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
                this.setSearchWeighting(200);
                break;
            }
        }
        if (!result) {
            for (Sense sense : getSenses()) {
                result = sense.isSearchMatch(searchParams);
                if (result) {
                    break;
                }
            }
        }

        return result;
    }

    private boolean isSearchMatchInXhtml(DictionarySearchParameters searchParams,
            XhtmlSearchEntryParser parser) {
        boolean result = false;
        Pattern pattern = searchParams.getPattern();

        // search the html text
        // first, check the entry as a whole to see if it's a candidate
        String xhtml = this.getHtml();
        if (!StringUtils.isNotBlank(xhtml))
            return result;

        // Stripping the whole HTML here means both the pre-check and the parser work on the same
        // accent-adjusted text.
        xhtml = (searchParams.isMatchAccents() ? xhtml : StringUtils.stripAccents(xhtml));
        boolean isInXhtml = pattern.matcher(xhtml).find();
        if (isInXhtml) {
            // The parser is given this entry, the parameters and a UTF-8 stream of the text before
            // parse(), which records any match on this entry through setSearchMatch.
            parser.setEntry(this);
            parser.setSearchParameters(searchParams);
            try {
                InputStream is = new ByteArrayInputStream(xhtml.getBytes("UTF-8"));
                parser.setInputStream(is);
                parser.parse(); // sets the search match on this entry
                result = this.getSearchMatch() != SearchMatch.MATCHED_NONE;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getSearchWeighting() { return mSearchWeighting; }
    public void setSearchWeighting(int value) { mSearchWeighting = value; }
    /**
     * Stays 0 unless a search sets it; a lexical-name match in the entry's own data sets it to
     * 200.
     */
    private int mSearchWeighting = 0;

    public boolean isSubEntry() { return mIsSubEntry; }
    public void setSubEntry(boolean value) { mIsSubEntry = value; }

    public Object getMainEntry() { return mMainEntry; }

    /**
     * Passing null clears the sub-entry flag as well.
     */
    public void setMainEntry(Object mainEntry) {
        mMainEntry = mainEntry;
        mIsSubEntry = (mainEntry != null);
    }

    public int getMainEntryIndex() { return mMainEntryIndex; }
    public void setMainEntryIndex(int value) { mMainEntryIndex = value; }

    /**
     * Computed on the first call and cached, so later arguments are ignored until
     * setSummaryGloss(null) clears the cache. Example: part of speech "n", glosses "house ; home"
     * in one summary-gloss writing system and "maison" in the next give "{n.} house, home;
     * maison".
     */
    public String getSummaryGloss(WritingSystems writingSystems, boolean includePartOfSpeech) {
        if (mSummaryGloss == null) {
            StringBuilder sb = new StringBuilder();
            sb.setLength(0);
            if (this.hasSenses()) {
                Sense sense = this.getSense(0);
                if (includePartOfSpeech && sense.getPartOfSpeech().hasValue()) {
                    String partOfSpeech = sense.getPartOfSpeech().getValue();
                    if (!partOfSpeech.endsWith("."))
                        partOfSpeech += ".";
                    sb.append("{").append(partOfSpeech).append("} ");
                }

                boolean hasGloss = false;
                for (WritingSystem ws : writingSystems) {
                    // Only writing systems with the summary-gloss feature contribute, in the order
                    // the collection yields them.
                    if (!ws.getFeatures().hasFeature("summary-gloss"))
                        continue;

                    String gloss = "";
                    if (sense.hasGloss())
                        gloss = sense.getGlosses().getByWritingSystem(ws);

                    // The definition for the same writing system is used when the gloss is blank.
                    if (StringUtils.isBlank(gloss) && sense.hasDefinitions())
                        gloss = sense.getDefinitions().getByWritingSystem(ws);

                    if (StringUtils.isNotBlank(gloss)) {
                        // Inner " ; " separators become commas, so "; " only separates writing
                        // systems.
                        gloss = gloss.replace(" ; ", ", ");
                        if (hasGloss)
                            sb.append("; ");
                        sb.append(gloss);
                        hasGloss = true;
                    }
                }
            }

            // An empty result is cached too, so an entry without senses or glosses is not rebuilt
            // on each call.
            mSummaryGloss = sb.toString();
        }

        return mSummaryGloss;
    }
    public void setSummaryGloss(String value) { mSummaryGloss = value; }

    public boolean hasAudio() {
        return false;
    }

    public boolean isLoaded() { return mLoaded; }
    public void setLoaded(boolean value) { mLoaded = value; }

    private boolean mSubEntriesLoaded = false;
    public boolean isSubEntriesLoaded() { return mSubEntriesLoaded; }
    public void setSubEntriesLoaded(boolean value) { mSubEntriesLoaded = value; }

    /**
     * Looks first in the fields before the senses, then in each sense's fields. It stops at the
     * first SubEntryRelation with link direction 1 whose ref id equals the sub-entry's id.
     */
    public boolean hasSubEntryRelation(Entry subEntry) {
        boolean result = false;
        if (hasFieldsBeforeSenses()) {
            result = hasSubEntryRelation(getFieldsBeforeSenses(), subEntry);
        }
        if (!result && hasSenses()) {
            for (Sense sense : getSenses()) {
                result = hasSubEntryRelation(sense.getFields(), subEntry);
                if (result)
                    break;
            }
        }
        return result;
    }

    private boolean hasSubEntryRelation(List<Field> fields, Entry subEntry) {
        boolean result = false;
        for (Field field : fields) {
            if (!(field instanceof SubEntryRelation))
                continue;
            SubEntryRelation rel = (SubEntryRelation)field;
            // Only relations with link direction 1 count.
            if (rel.getLinkDirection() == 1 && rel.getRefId().equals(subEntry.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public int getIndexOfSubEntrysMainEntry() { return mIndexOfSubEntrysMainEntry; }
    public void setIndexOfSubEntrysMainEntry(int index) { mIndexOfSubEntrysMainEntry = index; }

    public String getHtml() { return mHtml; }
    public void setHtml(String html) { mHtml = html; }
    public boolean hasHtml() { return StringUtils.isNotBlank(mHtml); }
}
