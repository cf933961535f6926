package org.renvaren.app.lib.dictionary.lexicon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlSearchEntryParser;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

/**
 * The entry class stores data about a specific dictionary entry.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Entry
{
	/**
	 * Creates a new instance of the Entry class.
	 */
	public Entry()
	{
		// Fields, traits and the two name objects start as null and are created on first get. The
		// has* methods test them without creating anything.
		_lexicalName = null;
		_citationForm = null;
		_homonymIndex = 0;
		_summaryGloss = null;
		_html = null;
		_isSubEntry = false;
		// -1 marks that no main entry index has been set. The homonym index uses 0 for the same
		// purpose.
		_indexOfSubEntrysMainEntry = -1;
		_senses = new ArrayList<>(2);
		_fieldsBeforeSenses = null;
		_fieldsAfterSenses = null;
		_traits = null;
	}

	private String _id;

	/**
	 * Gets the entry Id.
	 *
	 * @return The id string.
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * Sets the entry Id.
	 *
	 * @param value The id string to set.
	 */
	public void setId(String value)
	{
		_id = value;
	}

	private String _guid;

	/**
	 * Gets the entry GUID.
	 *
	 * @return The GUID string.
	 */
	public String getGuid()
	{
		return _guid;
	}

	/**
	 * Sets the entry GUID.
	 *
	 * @param value The GUID string to set. GUID is only set if value is not null.
	 */
	public void setGuid(String value)
	{
		// A null value is ignored, so a GUID that is already set can never be cleared through this
		// setter.
		if (value != null) {
			_guid = value;
		}
	}

	private int _entryIndex;

	/**
	 * Gets the index of this entry, in relation to other entries.
	 *
	 * @return The index.
	 */
	public int getEntryIndex()
	{
		return _entryIndex;
	}

	/**
	 * Sets the index of this entry, in relation to other entries.
	 *
	 * @param value The index to set.
	 */
	public void setEntryIndex(int value)
	{
		_entryIndex = value;
	}

	private int _mainEntryIndex;

	/**
	 * Gets the index of this entry's main entry
	 *
	 * @return The index.
	 */
	public int getMainEntryIndex()
	{
		return _mainEntryIndex;
	}

	/**
	 * Sets the index of this entry's main entry
	 *
	 * @param value The index.
	 */
	public void setMainEntryIndex(int value)
	{
		_mainEntryIndex = value;
	}

	private int _homonymIndex;

	/**
	 * Gets the homonym index (there may be other entries for the same lexical form).
	 *
	 * @return The index.
	 */
	public int getHomonymIndex()
	{
		return _homonymIndex;
	}

	/**
	 * Gets a value indicating whether this entry has a homonym index set.
	 *
	 * @return Sets true if the homonym index has been set.
	 */
	public boolean hasHomonymIndex()
	{
		// Only positive values count as set. The constructor's 0, or any negative value, reads as
		// no homonym index.
		return (_homonymIndex > 0);
	}

	/**
	 * Sets the homonym index (there may be other entries for the same lexical form).
	 *
	 * @param value The index.
	 */
	public void setHomonymIndex(int value)
	{
		_homonymIndex = value;
	}

	private SearchMatch _searchMatch = SearchMatch.MATCHED_NONE;

	/**
	 * Gets what was matched when a search was performed.
	 *
	 * @return The search match location.
	 */
	public SearchMatch getSearchMatch()
	{
		return _searchMatch;
	}

	/**
	 * Sets what was matched when a search was performed.
	 *
	 * @param searchMatch The search match location to set.
	 */
	public void setSearchMatch(SearchMatch searchMatch)
	{
		_searchMatch = searchMatch;
	}

	private int _searchWeighting = 0;

	/**
	 * Gets the search weighting - used to order search results.
	 *
	 * @return The weighting.
	 */
	public int getSearchWeighting()
	{
		return _searchWeighting;
	}

	/**
	 * Sets the search weighting - used to order search results.
	 *
	 * @param value The weighting to set.
	 */
	public void setSearchWeighting(int value)
	{
		_searchWeighting = value;
	}

	private boolean _isSubEntry;

	/**
	 * Gets a value indicating whether this entry is a sub entry.
	 *
	 * @return Returns true if this is a sub entry.
	 */
	public boolean isSubEntry()
	{
		return _isSubEntry;
	}

	/**
	 * Sets a value indicating whether this entry is a sub entry.
	 *
	 * @param value Sets true of this entry is as sub entry.
	 */
	public void setSubEntry(boolean value)
	{
		_isSubEntry = value;
	}

	private Object _mainEntry;

	/**
	 * Gets the main entry of the sub entry.
	 *
	 * @return The main entry.
	 */
	public Object getMainEntry()
	{
		return _mainEntry;
	}

	/**
	 * Sets the main entry of the sub entry.
	 *
	 * @param mainEntry The main entry of the sub entry.
	 */
	public void setMainEntry(Object mainEntry)
	{
		_mainEntry = mainEntry;
		// Setting the main entry also drives the sub-entry flag: any non-null object marks this as
		// a sub entry, and null clears it.
		_isSubEntry = (_mainEntry != null);
	}

	private String _summaryGloss;

	/**
	 * Gets the summary gloss for the entry.
	 *
	 * @param writingSystems The writing systems (used to find those marked as summary gloss).
	 * @param includePartOfSpeech Sets true if the part of speech should be included in the summary.
	 * @return The gloss.
	 */
	public String getSummaryGloss(WritingSystems writingSystems, boolean includePartOfSpeech)
	{
		// The result is built once and cached. Later calls ignore their arguments and any change
		// to the senses until setSummaryGloss(null) clears the cache. With no senses, an empty
		// string is cached.
		if (_summaryGloss == null) {
			StringBuilder sb = new StringBuilder();
			sb.setLength(0);
			if (hasSenses()) {
				Sense sense = getSense(0);
				if (includePartOfSpeech && sense.getPartOfSpeech().hasValue()) {
					String partOfSpeech = sense.getPartOfSpeech().getValue();
					// A missing trailing period is added, so part of speech "n" becomes "{n.} ".
					if (!partOfSpeech.endsWith(".")) {
						partOfSpeech = partOfSpeech + ".";
					}
					sb.append("{").append(partOfSpeech).append("} ");
				}
				String gloss;
				boolean hasGloss = false;
				for (WritingSystem ws : writingSystems) {
					// Only writing systems with the "summary-gloss" feature contribute, in the
					// iteration order of writingSystems, and only from the first sense.
					if (ws.getFeatures().hasFeature("summary-gloss")) {
						gloss = "";
						if (sense.hasGloss()) {
							gloss = sense.getGlosses().getByWritingSystem(ws);
						}
						// A blank gloss in this writing system falls back to the sense definition
						// in the same writing system.
						if (StringUtils.isBlank(gloss) && sense.hasDefinitions()) {
							gloss = sense.getDefinitions().getByWritingSystem(ws);
						}
						if (StringUtils.isNotBlank(gloss)) {
							// Inner " ; " separators become ", " so that "; " is left to separate
							// writing systems. For example, a first sense of "n" with English "dog
							// ; hound" and French "chien" gives "{n.} dog, hound; chien".
							gloss = gloss.replace(" ; ", ", ");
							if (hasGloss) {
								sb.append("; ");
							}
							sb.append(gloss);
							hasGloss = true;
						}
					}
				}
			}
			_summaryGloss = sb.toString();
		}
		return _summaryGloss;
	}

	/**
	 * Sets the summary gloss for the entry.
	 *
	 * @param value The gloss to set.
	 */
	public void setSummaryGloss(String value)
	{
		_summaryGloss = value;
	}

	private MultiText _lexicalName;

	/**
	 * Gets the lexical form name.
	 *
	 * @return The lexical name (headword) of the display item.
	 */
	public MultiText getLexicalName()
	{
		// This getter never returns null, but calling it creates an empty MultiText. Use
		// hasLexicalName to test without creating one.
		if (_lexicalName == null) {
			_lexicalName = new MultiText();
		}
		return _lexicalName;
	}

	/**
	 * Gets a value indicating whether this entry has a lexical name set.
	 *
	 * @return Sets true if the lexical name has been set.
	 */
	public boolean hasLexicalName()
	{
		return (_lexicalName != null && _lexicalName.hasText());
	}

	private MultiText _citationForm;

	/**
	 * Gets a value indicating whether this entry ha a citation form set.
	 *
	 * @return Sets true if entry has a citation form set.
	 */
	public boolean hasCitationForm()
	{
		return (_citationForm != null && _citationForm.hasText());
	}

	/**
	 * Gets the citation form.
	 *
	 * @return The citation form of the display item.
	 */
	public MultiText getCitationForm()
	{
		if (_citationForm == null) {
			_citationForm = new MultiText();
		}
		return _citationForm;
	}

	/**
	 * Gets the name for the entry. This will be the citation form if set, otherwise the lexical name.
	 *
	 * @return The name string.
	 */
	public String getName()
	{
		// The citation form is used only when it holds text. Otherwise the lexical name's first
		// text is returned.
		return this.hasCitationForm() ? this.getCitationForm().getFirstText() : this.getLexicalName().getFirstText();
	}

	/**
	 * Gets the name for the entry. This will be the citation form if set, otherwise the lexical name.
	 *
	 * @param ws The writing system for the name string.
	 * @return The name string.
	 */
	public String getName(WritingSystem ws)
	{
		String name;
		if (this.hasCitationForm()) {
			name = this.getCitationForm().getByWritingSystem(ws);
			// The fallback is per writing system: a citation form that is blank in ws yields the
			// lexical name in ws.
			if (StringUtils.isBlank(name)) {
				name = this.getLexicalName().getByWritingSystem(ws);
			}
		} else {
			name = this.getLexicalName().getByWritingSystem(ws);
		}
		return name;
	}

	private boolean _linksResolved = false;

	/**
	 * Gets a value indicating whether the cross-reference links have been resolved.
	 *
	 * @return Sets true if links have been resolved.
	 */
	public boolean getLinksResolved()
	{
		return _linksResolved;
	}

	/**
	 * Sets a value indicating whether the cross-reference links have been resolved.
	 *
	 * @param value Set to true if links have been resolved.
	 */
	public void setLinksResolved(boolean value)
	{
		_linksResolved = value;
	}

	private int _indexOfSubEntrysMainEntry;

	/**
	 * Gets the index of the sub entry's main entry.
	 *
	 * @return The index of the main entry.
	 */
	public int getIndexOfSubEntrysMainEntry()
	{
		return _indexOfSubEntrysMainEntry;
	}

	/**
	 * Sets the index of the sub entry's main entry.
	 *
	 * @param index The index to set.
	 */
	public void setIndexOfSubEntrysMainEntry(int index)
	{
		_indexOfSubEntrysMainEntry = index;
	}

	private final List<Sense> _senses;

	/**
	 * Adds a sense to the entry.
	 *
	 * @return the newly added sense.
	 */
	public Sense addSense()
	{
		Sense newSense = new Sense(this);
		_senses.add(newSense);
		return newSense;
	}

	/**
	 * Gets the entry senses.
	 *
	 */
	public List<Sense> getSenses()
	{
		return _senses;
	}

	/**
	 * Gets the sense at a given zero-based index.
	 *
	 * @param index The zero-based index of the sense.
	 * @return The sense whose index is given.
	 */
	public Sense getSense(int index)
	{
		return _senses.get(index);
	}

	/**
	 * Gets a value indicating whether this entry has one or more senses.
	 *
	 * @return Sets true if the entry has at least one sense.
	 */
	public boolean hasSenses()
	{
		return !_senses.isEmpty();
	}

	/**
	 * Gets the last sense of the entry.
	 *
	 * @return The last sense, or null if the entry has no senses.
	 */
	public Sense getLastSense()
	{
		// Returns null rather than throwing when there are no senses.
		return this.hasSenses() ? this.getSense(_senses.size() - 1) : null;
	}

	private Fields _fieldsBeforeSenses;

	/**
	 * Gets a value indicating whether this entry has fields before the senses.
	 *
	 * @return Returns true if there is at least one field before the senses.
	 */
	public boolean hasFieldsBeforeSenses()
	{
		return _fieldsBeforeSenses != null && !_fieldsBeforeSenses.isEmpty();
	}

	/**
	 * Gets the fields that belong before the senses.
	 *
	 * @return The fields that belong before the senses.
	 */
	public Fields getFieldsBeforeSenses()
	{
		if (_fieldsBeforeSenses == null) {
			_fieldsBeforeSenses = new Fields();
		}
		return _fieldsBeforeSenses;
	}

	private Fields _fieldsAfterSenses;

	/**
	 * Gets a value indicating whether this entry has fields after the senses.
	 *
	 * @return Returns true if there is at least one field after the senses.
	 */
	public boolean hasFieldsAfterSenses()
	{
		return _fieldsAfterSenses != null && !_fieldsAfterSenses.isEmpty();
	}

	/**
	 * Gets the fields that belong after the senses.
	 *
	 * @return The fields that belong after the senses.
	 */
	public Fields getFieldsAfterSenses()
	{
		if (_fieldsAfterSenses == null) {
			_fieldsAfterSenses = new Fields();
		}
		return _fieldsAfterSenses;
	}

	private Traits _traits;

	/**
	 * Gets a value indicating whether this Entry has traits.
	 *
	 * @return Sets true if the entry has one or more traits.
	 */
	public boolean hasTraits()
	{
		return (_traits != null && !_traits.isEmpty());
	}

	/**
	 * Gets the traits.
	 *
	 * @return The Traits collection.
	 */
	public Traits getTraits()
	{
		if (_traits == null) {
			_traits = new Traits();
		}
		return _traits;
	}

    /**
     * Gets the first pronunciation field before the senses.
     *
     * @return The pronunciation, or null if there is none.
     */
	public Pronunciation getFirstPronunciation()
	{
		Pronunciation p = null;
		// The check comes first so that asking for a pronunciation does not create an empty
		// before-senses collection.
		if (this.hasFieldsBeforeSenses()) {
			p = getFieldsBeforeSenses().getFirstPronunciation();
		}
		return p;
	}

    /**
     * Gets a value indicating whether this entry has a pronunciation field.
     *
     * @return Sets true if the entry has a pronunciation field.
     */
	public boolean hasPronunciation()
	{
		boolean result = false;
		if (this.hasFieldsBeforeSenses()) {
			result = getFieldsBeforeSenses().hasPronunciation();
		}
		return result;
	}

    /**
     * Gets a value indicating whether this entry has one or more audio files in it.
     *
     * @return Sets true if the entry has at least one audio file in it.
     */
	public boolean hasAudio()
	{
		return false;
	}

    /**
     * Indicates the part of speech and sense number formatting to use.
     *
     * @return The mode.
     */
	public PartOfSpeechSenseNumberMode getPartOfSpeechSenseNumberMode()
	{
		// Senses are scanned in order. A sense numbered "1" sets
		// ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS and records its part of speech. Any other numbered
		// sense with a non-blank, different part of speech switches to
		// PART_OF_SPEECH_PER_SENSE_NUMBER and ends the scan. For example, 1 n., 2 n. gives ONE_…;
		// 1 n., 2 v. gives PER_…. Before any "1" the recorded part of speech is "", so a numbered
		// sense with any part of speech already gives PER_….
		PartOfSpeechSenseNumberMode result = PartOfSpeechSenseNumberMode.NO_SENSE_NUMBER;
		String firstPartOfSpeech = "";
		for (Sense sense : _senses) {
			String thisPartOfSpeech = sense.getPartOfSpeech().getValue();
			String senseNumber = sense.getSenseNumber();
			// A number such as "1 a" is treated as plain "1".
			if (senseNumber.startsWith("1 ")) {
				senseNumber = "1";
			}
			if (senseNumber.equals("1")) {
				result = PartOfSpeechSenseNumberMode.ONE_PART_OF_SPEECH_MANY_SENSE_NUMBERS;
				firstPartOfSpeech = thisPartOfSpeech;
			}
			if (!senseNumber.equals("1") && StringUtils.isNotBlank(senseNumber) && StringUtils.isNotBlank(thisPartOfSpeech) && !thisPartOfSpeech.equals(firstPartOfSpeech)) {
				result = PartOfSpeechSenseNumberMode.PART_OF_SPEECH_PER_SENSE_NUMBER;
				break;
			}
		}
		return result;
	}

    /**
     * Indicates whether this entry has been fully loaded.
     *
     * @return Sets true if the entry has been fully loaded.
     */
	public boolean isLoaded()
	{
		return _loaded;
	}

    /**
     * Sets a value indicating whether this entry has been fully loaded.
     *
     * @param value Sets true if the entry has been fully loaded.
     */
	public void setLoaded(boolean value)
	{
		_loaded = value;
	}

    /**
     * Indicates whether the sub-entries of this entry have been loaded.
     *
     * @return Sets true if the sub-entries have been loaded.
     */
	public boolean isSubEntriesLoaded()
	{
		return _subEntriesLoaded;
	}

    /**
     * Sets a value indicating whether the sub-entries of this entry have been loaded.
     *
     * @param value Sets true if the sub-entries have been loaded.
     */
	public void setSubEntriesLoaded(boolean value)
	{
		_subEntriesLoaded = value;
	}

    /**
     * Indicates whether this entry has a subentry relation to the given entry.
     *
     * @param subEntry The subentry to check.
     * @return Returns true if the entry points to the subentry.
     */
	public boolean hasSubEntryRelation(Entry subEntry)
	{
		boolean result = false;
		// Fields before the senses are searched first, then each sense's fields, and the search
		// stops at the first match.
		if (this.hasFieldsBeforeSenses()) {
			result = hasSubEntryRelation(this.getFieldsBeforeSenses(), subEntry);
		}
		if (!result && this.hasSenses()) {
			for (Sense sense : this.getSenses()) {
				result = hasSubEntryRelation(sense.getFields(), subEntry);
				if (result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Indicates whether this entry has a subentry relation to the given entry.
	 *
	 * @param fields The fields to search.
	 * @param subEntry The subentry to check.
	 * @return Returns true if one of the fields contains a subEntry field pointing to the given subentry.
	 */
	private boolean hasSubEntryRelation(List<Field> fields, Entry subEntry)
	{
		boolean result = false;
		for (Field field : fields) {
			if (field instanceof SubEntryRelation) {
				SubEntryRelation rel = (SubEntryRelation) field;
				// Only relations with link direction 1 count, and they are matched by comparing
				// the reference id with the sub entry's id.
				if (rel.getLinkDirection() == 1 && rel.getRefId().equals(subEntry.getId())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private String _html;
	
	/**
	 * Gets the entry html text.
	 *
	 * @return The html text.
	 */
	public String getHtml()
	{
		return _html;
	}

	/**
	 * Sets the entry html text.
	 * 
	 * @param html The html text to set.
	 */
	public void setHtml(String html)
	{
		_html = html;
	}
	
	/**
	 * Indicates whether this entry has html.
	 * 
	 * @return Sets true if the entry has html.
	 */
	public boolean hasHtml()
	{
		return StringUtils.isNotBlank(_html);
	}
	
	/**
     * Indicates whether this entry matches the search parameters in LIFT or XHTML.
     *
     * @param searchParams The search parameters.
     * @param parser       An XhtmlSearchEntryParser instance.
     * @return Returns true if this entry matches.
     */
	public boolean isSearchMatch(DictionarySearchParameters searchParams, XhtmlSearchEntryParser parser)
	{
		boolean result;
		// A non-null parser selects the XHTML search. With a null parser, only the LIFT data
		// (lexical name and senses) is searched.
		if (parser != null) {
			result  = isSearchMatchInXhtml(searchParams, parser);
		} else {
			result = isSearchMatchInLift(searchParams);
		}
		return result;
	}
	
	/**
     * Indicates whether this entry matches the search parameters in LIFT.
     *
     * @param searchParams The search parameters.
     * @return Returns true if this entry matches.
     */
	private boolean isSearchMatchInLift(DictionarySearchParameters searchParams)
	{
		// Lexical name items are tried before any sense. A hit there records MATCHED_LEXICAL_NAME
		// with weighting 200 and skips the senses.
		boolean result = false;
		Pattern pattern = searchParams.getPattern();
		for (MultiTextItem item : getLexicalName()) {
			String str = item.getText();
			if (StringUtils.isNotBlank(str)) {
				// Accents are stripped from the text unless accent matching is requested, so the
				// pattern is applied to accent-free text in that case.
				str = searchParams.isMatchAccents() ? str : StringUtils.stripAccents(str);
				result = pattern.matcher(str).find();
				if (result) {
					setSearchMatch(SearchMatch.MATCHED_LEXICAL_NAME);
					setSearchWeighting(200);
					break;
				}
			}
		}
		if (!result) {
			for (Sense sense : this.getSenses()) {
				result = sense.isSearchMatch(searchParams);
				if (result) {
					break;
				}
			}
		}
		return result;
	}
	
	/**
     * Indicates whether this entry matches the search parameters in XHTML.
     * 
     * @param searchParams The search parameters.
     * @param parser An XhtmlSearchEntryParser instance.
     * @return Returns true if this entry matches.
     */
	private boolean isSearchMatchInXhtml(DictionarySearchParameters searchParams, XhtmlSearchEntryParser parser)
	{
		// The regex is first run over the whole HTML, markup included, as a quick filter. Only on
		// a hit is the parser run to find where the match lies.
		boolean result = false;
		Pattern pattern = searchParams.getPattern();
		String xhtml = this.getHtml();
		if (StringUtils.isNotBlank(xhtml)) {
			xhtml = searchParams.isMatchAccents() ? xhtml : StringUtils.stripAccents(xhtml);
			boolean isInXhtml = pattern.matcher(xhtml).find();
			if (isInXhtml) {
				// The parser is given this entry, and the outcome is read back from this entry's
				// search match after parsing. The search match is not reset here before the parse.
				parser.setEntry(this);
				parser.setSearchParameters(searchParams);
				try {
					// The bytes are taken from the accent-stripped text when accents are not
					// matched, so the parser sees the same text the filter tested. UTF-8 is a
					// charset every Java platform must support, so the catch leaves result false
					// only if that ever failed.
					InputStream is = new ByteArrayInputStream(xhtml.getBytes("UTF-8"));
					parser.setInputStream(is);
					parser.parse();
					result = getSearchMatch() != SearchMatch.MATCHED_NONE;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/** Flag to indicate the entry has been loaded. */
	private boolean _loaded = false;
	/** Flag to indicate sub entries have been loaded. */
	private boolean _subEntriesLoaded = false;
}
