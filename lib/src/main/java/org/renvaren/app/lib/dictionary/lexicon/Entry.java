/*
 * Models one dictionary entry: its id and GUID, its headword forms as MultiText, an ordered list
 * of senses, field groups before and after the senses, traits, and optional HTML, plus the flags
 * and indexes that tie a subentry to its main entry. Most getters for these parts create an empty
 * object on first call, while the matching has* methods test for content without creating
 * anything. A search either matches a regex against the lexical name forms and then each sense, or
 * scans the stored HTML and hands it to a parser, and leaves its outcome in the search match and
 * weighting fields. The summary gloss is built once from the first sense and then cached.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlSearchEntryParser;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

@SuppressWarnings("serial")
public class Entry {

	// A GUID at the end of an entry id
	private static final Pattern GUID_AT_END = Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$");
	
	private String mId;
	/**
	 * Starts empty, and setGuid ignores null, so getGuid never returns null.
	 */
	private String mGuid = "";
	private int mEntryIndex;
	private int mMainEntryIndex;
	private int mHomonymIndex;
	/**
	 * setMainEntry keeps mIsSubEntry in step with whether this is non-null.
	 */
	private Object mMainEntry;
	private boolean mIsSubEntry;
	/**
	 * Starts at -1 until a caller sets it.
	 */
	private int mIndexOfSubEntrysMainEntry;
	private String mHtml;

	private MultiText mLexicalName;
	private MultiText mCitationForm;
	private String mSummaryGloss;
	private Map<String, String> mLanguageGlosses;
	private final List<Sense> mSenses;
	private Fields mFieldsBeforeSenses;
	private Fields mFieldsAfterSenses;
	private Traits mTraits;

	private boolean mLinksResolved = false;
	private boolean mLoaded = false;
	private boolean mSubEntriesLoaded = false;

	private SearchMatch mSearchMatch = SearchMatch.MATCHED_NONE;
	private int mSearchWeighting = 0;
	
	public Entry() {
		mLexicalName = null;
		mCitationForm = null;
		mHomonymIndex = 0;
		mSummaryGloss = null;
		mHtml = null;
		mIsSubEntry = false;
		mIndexOfSubEntrysMainEntry = -1;
		// Initial capacity of 2 only sizes the list; it holds any number of senses.
		mSenses = new ArrayList<Sense>(2);
		mFieldsBeforeSenses = null;
		mFieldsAfterSenses = null;
		mTraits = null;
	}

	public String getId() {
		return mId;
	}
	public void setId(String value) {
		mId = value;
	}
	
	public String getGuid() {
		return mGuid;
	}
	public void setGuid(String value) {
		if (value != null)
			mGuid = value;
	}
	public boolean hasGuid() {
		return StringUtils.isNotBlank(mGuid);
	}

	/**
	 * An id ending in a GUID such as "x_0A1B2C3D-0000-0000-0000-00000000000F" yields that GUID in
	 * lowercase; a null id, or one with no GUID at its very end, yields an empty string.
	 */
	public static String extractGuidFromId(String id) {
		String result = "";
		if (id != null) {
			Matcher m = GUID_AT_END.matcher(id);
			if (m.find())
				result = m.group(1).toLowerCase(Locale.ROOT);
		}
		return result;
	}

	public int getEntryIndex() {
		return mEntryIndex;
	}
	public void setEntryIndex(int value) {
		mEntryIndex = value;
	}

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
	 * Uses the first non-blank citation form, otherwise the first non-blank lexical name, and
	 * returns "" when neither has text; calling getLexicalName here creates an empty lexical name
	 * if none existed.
	 */
	public String getName() {
		return hasCitationForm() ? getCitationForm().getFirstText() : getLexicalName().getFirstText();
	}
	/**
	 * The citation form for this writing system wins; if it is blank or missing, the lexical name
	 * for the same writing system is used instead, and lookup matches the WritingSystem object by
	 * identity.
	 */
	public String getName(WritingSystem ws) {
		String name;
		if (hasCitationForm()) {
			name = getCitationForm().getByWritingSystem(ws);
			if (StringUtils.isBlank(name))
				name = getLexicalName().getByWritingSystem(ws);
		} else {
			name = getLexicalName().getByWritingSystem(ws);
		}
		return name;
	}

	/**
	 * The new sense is given this entry and is appended at the end, so getLastSense returns it
	 * until another is added.
	 */
	public Sense addSense() {
		Sense newSense = new Sense(this);
		mSenses.add(newSense);
		return newSense;
	}
	/**
	 * Returns the live list, so changes by callers affect the entry directly.
	 */
	public List<Sense> getSenses() {
		return mSenses;
	}
	public Sense getSense(int i) {
		return mSenses.get(i);
	}
	public boolean hasSenses() {
		return !mSenses.isEmpty();
	}
	public Sense getLastSense() {
		return hasSenses() ? getSense(mSenses.size() - 1) : null;
	}

	public boolean hasTraits() {
		return (mTraits != null && !mTraits.isEmpty());
	}
	public Traits getTraits() {
		if (mTraits == null)
			mTraits = new Traits();
		return mTraits;
	}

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
		return mFieldsBeforeSenses != null && !mFieldsBeforeSenses.isEmpty();
	}
	public Fields getFieldsBeforeSenses() {
		if (mFieldsBeforeSenses == null)
			mFieldsBeforeSenses = new Fields();
		return mFieldsBeforeSenses;
	}

	public boolean hasFieldsAfterSenses() {
		return mFieldsAfterSenses != null && !mFieldsAfterSenses.isEmpty();
	}
	public Fields getFieldsAfterSenses() {
		if (mFieldsAfterSenses == null)
			mFieldsAfterSenses = new Fields();
		return mFieldsAfterSenses;
	}

	/**
	 * Expects every sense to have a non-null sense number. Trace: senses "1" noun and "2" noun
	 * give ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS; "1" noun and "2" verb switch to
	 * PART_OF_SPEECH_PER_SENSE_NUMBER and stop the loop; senses with blank numbers leave
	 * NO_SENSE_NUMBER.
	 */
	public PartOfSpeechSenseNumberMode getPartOfSpeechSenseNumberMode() {
		PartOfSpeechSenseNumberMode result = PartOfSpeechSenseNumberMode.NO_SENSE_NUMBER;
		String firstPartOfSpeech = "";
		for (Sense sense : mSenses) {
			String thisPartOfSpeech = sense.getPartOfSpeech().getValue();
			String senseNumber = sense.getSenseNumber();
			// A number such as "1 a" is treated as "1", so a sub-numbered first sense still sets
			// the reference part of speech.
			if (senseNumber.startsWith("1 "))
				senseNumber = "1";
			if (senseNumber.equals("1")) {
				result = PartOfSpeechSenseNumberMode.ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS;
				firstPartOfSpeech = thisPartOfSpeech;
			}
			// Only a numbered, non-first sense with a part of speech is compared; if no sense was
			// "1", the reference is "" and any such sense switches the mode.
			if (!senseNumber.equals("1") && StringUtils.isNotBlank(senseNumber) && StringUtils.isNotBlank(thisPartOfSpeech)) {
				if (!thisPartOfSpeech.equals(firstPartOfSpeech)) {
					result = PartOfSpeechSenseNumberMode.PART_OF_SPEECH_PER_SENSE_NUMBER;
					break;
				}
			}
		}
		return result;
	}
	
	public boolean getLinksResolved() {
		return mLinksResolved;
	}
	public void setLinksResolved(boolean value) {
		mLinksResolved = value;
	}

	/**
	 * A non-null parser selects searching the stored HTML; otherwise the lexical name and senses
	 * are searched.
	 */
	public boolean isSearchMatch(DictionarySearchParameters searchParams, XhtmlSearchEntryParser parser) {
		boolean result;
		if (parser != null)
			result = isSearchMatchInXhtml(searchParams, parser);
		else
			result = isSearchMatchInLift(searchParams);
		return result;
	}
	
	private boolean isSearchMatchInLift(DictionarySearchParameters searchParams) {
		boolean result = false;
		Pattern pattern = searchParams.getPattern();
		for (final MultiTextItem item : getLexicalName()) {
			String str = item.getText();
			// Blank or null forms are skipped rather than matched.
			if (!StringUtils.isNotBlank(str))
				continue;
			// When accents are not significant the form is stripped first, so a pattern "cafe"
			// also finds "café".
			str = (searchParams.isMatchAccents()) ? str : StringUtils.stripAccents(str);
			result = pattern.matcher(str).find();
			if (result) {
				// A lexical name match wins: weighting 200 is recorded and the senses are not
				// searched.
				setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
				setSearchWeighting(200);
				break;
			}
		}
		if (!result) {
			// Senses are tried in order and the loop stops at the first that reports a match.
			for (final Sense sense : getSenses()) {
				result = sense.isSearchMatch(searchParams);
				if (result)
					break;
			}
		}
		return result;
	}

	private boolean isSearchMatchInXhtml(DictionarySearchParameters searchParams, XhtmlSearchEntryParser parser) {
		boolean result = false;
		Pattern pattern = searchParams.getPattern();
		String xhtml = getHtml();
		if (StringUtils.isNotBlank(xhtml)) {
			xhtml = (searchParams.isMatchAccents()) ? xhtml : StringUtils.stripAccents(xhtml);
			// A cheap check over the whole text, markup included, decides whether the slower parse
			// is needed at all.
			boolean isInXhtml = pattern.matcher(xhtml).find();
			if (isInXhtml) {
				// The parser is bound to this entry before parsing, and the result is read back
				// from this entry's search match rather than from parse().
				parser.setEntry(this);
				parser.setSearchParameters(searchParams);
				try {
					// The text is parsed after any accent stripping; every Java platform must
					// support UTF-8, so this catch is not expected to run.
					InputStream is = new ByteArrayInputStream(xhtml.getBytes("UTF-8"));
					parser.setInputStream(is);
					parser.parse();
					result = (getSearchMatch() != SearchMatch.MATCHED_NONE);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public int getHomonymIndex() {
		return mHomonymIndex;
	}
	public boolean hasHomonymIndex() {
		// Homonym index 0, the default, counts as none; only positive values count.
		return (mHomonymIndex > 0);
	}
	public void setHomonymIndex(int value) {
		mHomonymIndex = value;
	}
	
	public SearchMatch getSearchMatch() {
		return mSearchMatch;
	}
	public void setSearchMatch(SearchMatch searchMatch) {
		mSearchMatch = searchMatch;
	}
	
	public int getSearchWeighting() {
		return mSearchWeighting;
	}
	public void setSearchWeighting(int value) {
		mSearchWeighting = value;
	}

	public boolean isSubEntry() {
		return mIsSubEntry;
	}
	public void setSubEntry(boolean value) {
		mIsSubEntry = value;
	}
	
	public Object getMainEntry() {
		return mMainEntry;
	}
	public void setMainEntry(Object mainEntry) {
		mMainEntry = mainEntry;
		mIsSubEntry = (mainEntry != null);
	}
	
	public int getMainEntryIndex() {
		return mMainEntryIndex;
	}
	public void setMainEntryIndex(int value) {
		mMainEntryIndex = value;
	}
	
	/**
	 * After the first call the cached string is returned as is, so later arguments are ignored
	 * unless setSummaryGloss(null) clears it. Example: part of speech "n" with glosses "dog" and
	 * "chien" gives "{n.} dog; chien".
	 */
	public String getSummaryGloss(WritingSystems writingSystems, boolean includePartOfSpeech) {
		if (mSummaryGloss == null) {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			if (hasSenses()) {
				Sense sense = getSense(0);
				if (includePartOfSpeech && sense.getPartOfSpeech().hasValue()) {
					String partOfSpeech = sense.getPartOfSpeech().getValue();
					// A trailing period is added only when missing, so "n." stays "n." and "n"
					// becomes "n.".
					if (!partOfSpeech.endsWith("."))
						partOfSpeech = partOfSpeech + ".";
					sb.append("{").append(partOfSpeech).append("} ");
				}
				boolean hasGloss = false;
				for (final WritingSystem ws : writingSystems) {
					// Only writing systems with the "summary-gloss" feature contribute, in the
					// iteration order of writingSystems, and blank glosses add no separator.
					if (ws.getFeatures().hasFeature("summary-gloss")) {
						String gloss = getSenseGloss(sense, ws);
						if (StringUtils.isNotBlank(gloss)) {
							if (hasGloss)
								sb.append("; ");
							sb.append(gloss);
							hasGloss = true;
						}
					}
				}
			}
			// Cached even when empty, so an entry without senses keeps returning "".
			mSummaryGloss = sb.toString();
		}
		return mSummaryGloss;
	}
	public void setSummaryGloss(String value) {
		mSummaryGloss = value;
	}
	
	/**
	 * Prefers the gloss for this writing system and falls back to the definition when the gloss is
	 * blank; "dog ; hound" becomes "dog, hound", and a missing value becomes "".
	 */
	public static String getSenseGloss(Sense sense, WritingSystem ws) {
		String gloss = "";
		if (sense.hasGloss())
			gloss = sense.getGlosses().getByWritingSystem(ws);
		if (StringUtils.isBlank(gloss) && sense.hasDefinitions())
			gloss = sense.getDefinitions().getByWritingSystem(ws);
		return StringUtils.isNotBlank(gloss) ? gloss.replace(" ; ", ", ") : "";
	}
	
	/**
	 * The map keeps the order of writingSystems and omits blank glosses; a repeated code keeps its
	 * first position but takes the last gloss.
	 */
	public Map<String, String> getFirstSenseGlosses(List<WritingSystem> writingSystems) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (hasSenses()) {
			Sense sense = getSense(0);
			for (final WritingSystem ws : writingSystems) {
				String gloss = getSenseGloss(sense, ws);
				if (StringUtils.isNotBlank(gloss))
					result.put(ws.getCode(), gloss);
			}
		}
		return result;
	}
	
	public Map<String, String> getLanguageGlosses() {
		return mLanguageGlosses;
	}
	public void setLanguageGlosses(Map<String, String> value) {
		mLanguageGlosses = value;
	}
	
	public boolean hasAudio() {
		return false;
	}
	
	public boolean isLoaded() {
		return mLoaded;
	}

	public void setLoaded(boolean value) {
		mLoaded = value;
	}

	public boolean isSubEntriesLoaded() {
		return mSubEntriesLoaded;
	}

	public void setSubEntriesLoaded(boolean value) {
		mSubEntriesLoaded = value;
	}

	/**
	 * Looks first in the fields before the senses and then in each sense's fields, stopping at the
	 * first relation found.
	 */
	public boolean hasSubEntryRelation(Entry subEntry) {
		boolean result = false;
		if (hasFieldsBeforeSenses()) {
			result = hasSubEntryRelation(getFieldsBeforeSenses(), subEntry);
		}
		if (!result && hasSenses()) {
			for (final Sense sense : getSenses()) {
				result = hasSubEntryRelation(sense.getFields(), subEntry);
				if (result)
					break;
			}
		}
		return result;
	}

	private boolean hasSubEntryRelation(List<Field> fields, Entry subEntry) {
		boolean result = false;
		for (final Field field : fields) {
			if (!(field instanceof SubEntryRelation))
				continue;
			SubEntryRelation rel = (SubEntryRelation)field;
			// Only relations with link direction 1 count, and the ref id is compared with the
			// subentry's id, so getRefId must not return null here.
			if (rel.getLinkDirection() == 1 && rel.getRefId().equals(subEntry.getId())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public int getIndexOfSubEntrysMainEntry() {
		return mIndexOfSubEntrysMainEntry;
	}

	public void setIndexOfSubEntrysMainEntry(int index) {
		mIndexOfSubEntrysMainEntry = index;
	}
	
	public String getHtml() {
		return mHtml;
	}
	public void setHtml(String html) {
		mHtml = html;
	}
	public boolean hasHtml() {
		return StringUtils.isNotBlank(mHtml);
	}
	
}
