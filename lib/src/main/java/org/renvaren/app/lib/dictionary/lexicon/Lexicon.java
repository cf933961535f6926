/*
 * Holds an in-memory dictionary: entries, the senses flattened out of them, the writing systems in
 * a fixed vernacular-first order, one index per non-main writing system, and an optional semantic
 * domain index, plus source, styling and feature settings. Entries come in through addEntry, and
 * initialiseIdsAndLookupTables then numbers entries and senses and fills the sense list and sense
 * lookup. Every lookup by index or id, parseIndexItemLinks, resolveRelationLinks and the FLEx
 * XHTML link rewriting depend on that numbering, so it must run after the entry list is final
 * (sorted, pruned) and before those calls. Index records are filled per sense or lexical name
 * through addToIndexRecords and addLexicalNameToIndexRecords, and only while mNeedToBuildIndexes
 * is true; getIndex creates missing indexes lazily as a side effect.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;
import org.renvaren.app.lib.dictionary.config.Config;
import org.renvaren.app.lib.dictionary.config.DefaultColors;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldPositionBlock;
import org.renvaren.app.lib.dictionary.config.FieldPositionMoveAction;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.parser.toolbox.ToolboxImportOptions;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class Lexicon extends AppDefinition {

	/**
	 * Shared with the base class through getAppConfig, so both views see the same features, field
	 * configs and styles.
	 */
	private final Config mConfig;
	/**
	 * Position in this list is an entry's entry index once initialiseIdsAndLookupTables has run;
	 * sorting or removal makes stored indexes stale until it runs again.
	 */
	private final List<Entry> mEntries;
	/**
	 * Subset filled by addEntriesToMainEntries; each member's main entry index is its position
	 * here when the list started empty.
	 */
	private final List<Entry> mMainEntries;
	/**
	 * Filled only by initialiseIdsAndLookupTables, so sense lookups by index return null before
	 * that call.
	 */
	private final List<Sense> mSenses;
	private final WritingSystems mWritingSystems;
	private final Indexes mIndexes;
	private SemanticDomains mSemanticDomains = null;
	private Index mSemanticDomainIndex = null;
	private WritingSystem mSemanticDomainWs = null;	
	private String mSemanticDomainLang = null;
	private final Metadata mMetadata;
	private final List<String> mImageFilenames;
	/**
	 * Case-insensitive TreeSet: "Main" and "main" are stored once, keeping the first spelling, and
	 * names come out sorted regardless of case.
	 */
	private final Set<String> mPublicationNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private FileInfoList mStylesheets;
	private String mLexiconDb;
	private String mLexiconSourcePath;
	private String mLexiconSourceChecksum;
	private ToolboxImportOptions mToolboxImportOptions;
	private boolean mEditedInBuilder;
	/**
	 * Starts true, so sort() does nothing until setSorted(false) has been called.
	 */
	private boolean mSorted = true;
	private SourceType mSourceType;
	private String mTitle;
	private String mSubtitle;
	/**
	 * Filled only in addEntry, and only when isAppBuilder() is true and the id is non-blank;
	 * otherwise getEntryById finds nothing.
	 */
	private final HashMap<String, Entry> mEntryLookup;
	private final HashMap<String, Sense> mSenseLookup;
	/**
	 * Matches each run of digits in an index item's unparsed link text; see parseIndexItemLinks.
	 */
	private final Pattern mIndexPattern;
	private boolean mNeedToBuildIndexes = true;
		
	/**
	 * The source type is assigned directly here, so the style update done by setSourceType does
	 * not run for the LIFT default.
	 */
	public Lexicon() {
		mConfig = new Config();
		mSourceType = SourceType.LIFT;
		mEntries = new ArrayList<Entry>(100);
		mSenses = new ArrayList<Sense>(100);
		mMainEntries = new ArrayList<Entry>(100);
		mWritingSystems = new WritingSystems();
		mIndexes = new Indexes();
		mEntryLookup = new HashMap<String, Entry>();
		mSenseLookup = new HashMap<String, Sense>();
		mIndexPattern = Pattern.compile("(\\d+)");
		mImageFilenames = new ArrayList<String>();
		mStylesheets = new FileInfoList();
		mMetadata = new Metadata();
	}

	/**
	 * Keeps the writing systems and Index objects but empties them, so index ids and writing
	 * system order survive a reload of entries.
	 */
	public void clearEntries() {
		mEntries.clear();
		mEntryLookup.clear();
		mPublicationNames.clear();
		mSenses.clear();
		mSenseLookup.clear();
		mMainEntries.clear();
		for (Index index : mIndexes) {
			index.clear();
		}
		for (WritingSystem ws : mWritingSystems) {
			ws.getCharacterInventory().clear();
		}
		getAudioClips().clearCache();
	}
	
	/**
	 * Runs clearEntries first so the indexes are emptied before the index and writing system lists
	 * are dropped.
	 */
	public void clearEntriesAndWritingSystems() {
		clearEntries();
		mIndexes.clear();
		mWritingSystems.clear();
	}
	
	@Override
	public AppConfig getAppConfig() {
		return mConfig; 
	}
	
	public Config getConfig() { 
		return mConfig; 
	}
	
	/**
	 * The entry index is the list position at append time, e.g. the third entry added gets 2.
	 */
	public Entry addEntry(String id) {
		Entry newEntry = new Entry();
		newEntry.setId(id);
		newEntry.setEntryIndex(mEntries.size());
		mEntries.add(newEntry);
		if (isAppBuilder() && StringUtils.isNotBlank(id)) {
			mEntryLookup.put(id, newEntry);
		}
		return newEntry;
	}
	
	public List<Entry> getEntries() { 
		return mEntries; 
	}
	
	/**
	 * Removing from the values view drops every id mapping whose entry is in the collection.
	 * Senses, indexes and entry indexes are left as they are until initialiseIdsAndLookupTables
	 * runs again.
	 */
	public void removeEntries(Collection<Entry> entries) {
		if (!entries.isEmpty()) {
			mEntries.removeAll(entries);
			mMainEntries.removeAll(entries);
			mEntryLookup.values().removeAll(entries);
		}
	}
		
	public void addPublicationName(String name) {
		if (StringUtils.isNotBlank(name)) {
			mPublicationNames.add(name.trim());
		}
	}
	
	/**
	 * Returns a new list, so callers cannot change the stored set; the order is case-insensitive
	 * alphabetical.
	 */
	public List<String> getPublicationNames() { 
		return new ArrayList<String>(mPublicationNames);
	}

	public List<Sense> getSenses() {
		return mSenses;
	}
	
	public List<Entry> getMainEntries() {
		return mMainEntries;
	}

	public String getLexiconSourcePath() { 
		return mLexiconSourcePath; 
	}
	
	public void setLexiconSourcePath(String sourcePath) { 
		mLexiconSourcePath = sourcePath;
	}
	
	public String getLexiconSourceChecksum() {
		return mLexiconSourceChecksum;
	}

	public void setLexiconSourceChecksum(String sourceChecksum) {
		mLexiconSourceChecksum = sourceChecksum;
	}

	public boolean hasLexiconSourcePath() {
		return StringUtils.isNotBlank(mLexiconSourcePath);
	}
	
	public void setToolboxImportOptions(ToolboxImportOptions toolboxImportOptions) { 
		mToolboxImportOptions = toolboxImportOptions; 
	}
	
	public ToolboxImportOptions getToolboxImportOptions() { 
		return mToolboxImportOptions; 
	}

	public boolean hasToolboxImportOptions() {
		return mToolboxImportOptions != null;
	}
	
	public boolean isEditedInBuilder() {
		return mEditedInBuilder;
	}
	
	public void setEditedInBuilder(boolean editedInBuilder) { 
		mEditedInBuilder = editedInBuilder; 
	}

	public boolean hasReversalIndexFiles() {
		boolean result = false;
		for (WritingSystem ws : mWritingSystems) {
			if (ws.hasReversalFilename()) {
				result = true;
				break;
			}
		}
		return result;
	}
		
	public void sort() {
		sort(null);
	}

	/**
	 * Sorts only when marked unsorted and non-empty, using the main writing system comparator
	 * unless one is given, yet always marks the list sorted afterwards. Entry indexes are not
	 * renumbered here.
	 */
	public void sort(EntryCompare comp) {
		if (!isSorted() && !mEntries.isEmpty()) {
			EntryCompare comparator = (comp != null) ? comp : new EntryCompare(getMainWritingSystem());
			Collections.sort(mEntries, comparator);
		}
		setSorted(true);
	}
	
	public boolean isSorted() {
		return mSorted;
	}
	
	public void setSorted(boolean b) { 
		mSorted = b; 
	}

	/**
	 * Takes the first UTF-16 char of each main-writing-system lexical name and keeps it lowercased
	 * when it is a letter: "Apple" and "ant" both give "a", while "'ek" gives nothing. The HashSet
	 * means the returned order is unspecified.
	 */
	public List<String> getAlphaButtonsFromFirstChars() {
		WritingSystem ws = getMainWritingSystem();
		Set<String> set = new HashSet<String>();
		for (Entry entry : getEntries()) {
			String lexName = entry.getLexicalName().getByWritingSystem(ws);
			if (StringUtils.isNotBlank(lexName)) {
				String ch = lexName.substring(0, 1);
				if (StringUtils.isNotBlank(ch) && Character.isLetter(ch.charAt(0))) {
					set.add(ch.toLowerCase());
				}
			}
		}
		String[] strs = set.toArray(new String[set.size()]);
		return new LinkedList<String>(Arrays.asList(strs));
	}
	
	public WritingSystems getWritingSystems() { 
		return mWritingSystems; 
	}

	public WritingSystem addOrGetWritingSystem(String code, WritingSystemType type) {
		EnumSet<WritingSystemType> types = EnumSet.noneOf(WritingSystemType.class);
		types.add(type);
		return addOrGetWritingSystem(code, types);
	}

	/**
	 * An existing writing system is returned unchanged, with its types not merged with the ones
	 * passed. New vernaculars are kept ahead of all non-vernaculars: with [en] present, adding
	 * vernacular "xyz" puts it at 0 as first vernacular; adding another vernacular then inserts it
	 * before "en", giving [xyz, xyz2, en].
	 */
	public WritingSystem addOrGetWritingSystem(String code, EnumSet<WritingSystemType> types) {
		WritingSystem result = getWritingSystem(code);
		if (result == null) {
			WritingSystem newWritingSystem = new WritingSystem(code);
			newWritingSystem.setTypes(types);
			if (newWritingSystem.isVernacular()) {
				if (!hasMainWritingSystem()) {
					mWritingSystems.add(0, newWritingSystem);
					newWritingSystem.setFirstVernacular(true);
				}
				else { // hasMainWritingSystem() == true
					WritingSystem firstNonVernacWs = mWritingSystems.getFirstNonVernacularWritingSystem();
					if (firstNonVernacWs != null) {
						mWritingSystems.add(mWritingSystems.indexOf(firstNonVernacWs), newWritingSystem);
					}
					else {
						mWritingSystems.add(newWritingSystem);
					}
					newWritingSystem.setFirstVernacular(false);
				}
			}
			else {
				mWritingSystems.add(newWritingSystem);
			}
			// No index is created here for the main writing system.
			if (newWritingSystem != getMainWritingSystem()) {
				createIndexForWritingSystem(newWritingSystem);
			}
			result = newWritingSystem;
		}
		return result;
	}
	
	/**
	 * The main writing system never gets an index here; for the others a missing index is created
	 * when the source is LIFT or the writing system has a reversal file, otherwise null is
	 * returned.
	 */
	public Index getIndex(final WritingSystem ws) {
		Index index = getIndexes().getIndex(ws);
		if (index == null && ws != getMainWritingSystem()) {
			if (isLift() || ws.hasReversalFilename()) {
				index = createIndexForWritingSystem(ws);
			}
		}
		return index;
	}
	
	private Index createIndexForWritingSystem(WritingSystem ws) {
		Index index = addIndex(ws);
		// Gloss writing systems index senses; the rest index whole entries. This type decides how
		// parseIndexItemLinks reads stored numbers.
		index.setIndexItemType(ws.isGloss() ? IndexItemType.SENSE_INDEX : IndexItemType.ENTRY_INDEX);
		return index;
	}

	public WritingSystem getWritingSystem(final String code) {
		return mWritingSystems.getWritingSystem(code);
	}

	public boolean hasWritingSystem(final String code) {
		return getWritingSystem(code) != null;
	}
	
	public WritingSystem getMainWritingSystem() {
		return mWritingSystems.getFirstVernacularWritingSystem();
	}
		
	public boolean hasMainWritingSystem() {
		return (getMainWritingSystem() != null);
	}
	
	/**
	 * True only when at least two writing systems carry the VERNACULAR type.
	 */
	public boolean hasAltWritingSystem() {
		int vernacCount = 0;
		for (WritingSystem ws : getWritingSystems()) {
			if (ws.getTypes().contains(WritingSystemType.VERNACULAR)) {
				vernacCount++;
			}
		}
		return vernacCount > 1;
	}
	
	/**
	 * Adding the type and then finding a single vernacular means this one is the only vernacular,
	 * so it moves to the front as main: [en, fr] becomes [fr, en] when fr is made vernacular.
	 */
	public void makeVernacular(WritingSystem ws) {
		if (ws == null) {
			return;
		}
			
		if (ws.isVernacular()) {
			return;
		}
		
		ws.addType(WritingSystemType.VERNACULAR);

		// If this is the only vernacular writing system, make it the main writing system.
		if (!hasAltWritingSystem()) {
			ws.setFirstVernacular(true);
			mWritingSystems.remove(ws);
			mWritingSystems.add(0, ws);
		}
	}

	public WritingSystem getFirstSummaryGlossWritingSystem() {
		WritingSystem writingSystem = null;
		for (WritingSystem ws : getWritingSystems()) {
			if (ws.getFeatures().hasFeature("summary-gloss")) {
				writingSystem = ws;
				break;
			}
		}
		return writingSystem;
	}
			
	public boolean hasSummaryGlossWritingSystem() {
		return (getFirstSummaryGlossWritingSystem() != null);
	}
	
	/**
	 * The first loop stops at the first gloss writing system whatever its index state, choosing it
	 * only if its index is displayed; getIndex may create that index as a side effect. Otherwise
	 * the first gloss writing system that is neither vernacular nor has "fonipa" in its code is
	 * used, and nothing is marked when none qualifies.
	 */
	public void initialiseSummaryGlossWritingSystem() {
		if (!hasSummaryGlossWritingSystem()) {
			// try to get first gloss ws that is not vernacular (or phonetics)
			WritingSystem writingSystem = null;
			for (WritingSystem ws : getWritingSystems()) {
				if (!ws.isGloss()) {
					continue;
				}
				Index index = getIndex(ws);
				if (index != null && index.isDisplayed()) {
					writingSystem = ws;
				}
				break;
			}
			if (writingSystem == null) {
				for (WritingSystem ws : getWritingSystems()) {
					if (ws.isGloss() && !ws.isVernacular() && !ws.getCode().contains("fonipa")) {
						writingSystem = ws;
						break;
					}
				}
			}
			if (writingSystem != null) {
				writingSystem.getFeatures().addOrModify("summary-gloss", true);
			}
		}
	}
	
	/**
	 * For each gloss writing system with a displayed index, a non-blank reversal replaces the
	 * gloss: gloss "dog" with reversal "hound" indexes "hound". A reversal of "*" clears the
	 * gloss, which leaves the definition fallback below as the only source.
	 */
	public void addToIndexRecords(Entry entry, Sense sense) {
		if (!isNeedToBuildIndexes()) {
			return;
		}
		if (sense != null) {
			for (WritingSystem ws : getWritingSystems()) {
				if (ws.isGloss()) {
					Index index = getIndex(ws);
					if (index != null && index.isDisplayed()) {
						String gloss = sense.getGlosses().getByWritingSystem(ws);
						if (sense.hasReversal()) {
							String reversalText = sense.getReversals().getByWritingSystem(ws);
							if (StringUtils.isNotBlank(reversalText)) {
								if (reversalText.trim().equals("*")) {
									gloss = "";
								}
								else {
									gloss = reversalText.trim();
								}
							}
						}
						// If there is no gloss, fall back to the definition in this writing system.
						if (StringUtils.isBlank(gloss)) {
							if (sense.hasDefinitions()) {
								gloss = sense.getDefinitions().getByWritingSystem(ws);
							}
						}
						if (StringUtils.isNotBlank(gloss)) {
							addGlossToIndex(ws, sense, gloss);
						}
					}
				}
			}
		}
	}

	/**
	 * Tags are stripped and text with semicolons is split, so "run; jog" adds the sense under
	 * "run" and "jog", each trimmed in addSenseToIndex.
	 */
	private void addGlossToIndex(WritingSystem ws, Sense sense, String gloss) {
		Index index = getIndex(ws);
		if (index.isDisplayed()) {
			String glossText = gloss.trim();
			glossText = StringUtils.stripTags(glossText);
			if (glossText.contains(";")) {
		    	List<String> glossTexts = StringUtils.split(glossText, ';');
		    	for (String glText : glossTexts) {
		    		addSenseToIndex(sense, index, glText);
		    	}
			}
			else {
				addSenseToIndex(sense, index, glossText);
			}
		}
	}
	
	/**
	 * The item is added only when the index's isItemAddedToIndex accepts the trimmed name; blank
	 * pieces such as the empty part after a trailing ";" are dropped.
	 */
	private void addSenseToIndex(Sense sense, Index index, String itemName) {
		String name = itemName.trim();
		if (StringUtils.isNotBlank(name)) {
			if (index.isItemAddedToIndex(name)) {
				index.add(name, sense);
			}
		}
	}
	
	/**
	 * Same path as for glosses but adds the entry, with tags stripped and without semicolon
	 * splitting.
	 */
	public void addLexicalNameToIndexRecords(Entry entry, WritingSystem ws, String lexicalName) {
		if (!isNeedToBuildIndexes()) {
			return;
		}

		Index index = getIndex(ws);
		if (index.isDisplayed()) {
			String name = lexicalName.trim();
			name = StringUtils.stripTags(name);
			if (StringUtils.isNotBlank(name)) {
				if (index.isItemAddedToIndex(name)) {
					index.add(name, entry);
				}
			}
		}
	}

	public Index addIndex(WritingSystem ws) {
		// The new index's id is its position in mIndexes, which is what getIndexById looks up by.
		Index newIndex = new Index(ws, mIndexes.size());
		mIndexes.add(newIndex);
		return newIndex;
	}
	
	/**
	 * Counts over mIndexes, while getIndexToDisplay walks writing systems and may create indexes,
	 * so the two agree only when every enabled writing system's index already exists.
	 */
	public int getNumberOfIndexesToDisplay() {
		int count = 0;
		for (Index index : mIndexes) {
			if (index.isDisplayed()) {
				WritingSystem ws = index.getWritingSystem();
				if (ws.isEnabled()) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * idx is zero-based over enabled writing systems whose index is displayed, in writing system
	 * order; an idx past the last one returns null.
	 */
	public Index getIndexToDisplay(int idx) {
		int count = 0;
		Index result = null;
		for (WritingSystem ws : getWritingSystems()) {
			if (!ws.isEnabled()) {
				continue;
			}
			Index index = getIndex(ws);
			if (index != null && index.isDisplayed()) {
				if (count == idx) {
					result = index;
					break;
				}
				count++;
			}
		}
		return result;
	}
		
	/**
	 * Each digit run in the link text is a position in mSenses for sense indexes or in mEntries
	 * for entry indexes: "3,17" on a sense index adds senses 3 and 17. Positions beyond the list
	 * are skipped, and clearing the text afterwards makes a second call do nothing.
	 */
	public void parseIndexItemLinks(Index index, IndexItem indexItem) {
		if (indexItem.hasUnparsedLinks()) {
			Matcher m = mIndexPattern.matcher(indexItem.getUnparsedLinks());
			while (m.find()) {
				int i = StringUtils.getIntFromString(m.group(1));
				if (i >= 0) {
					switch (index.getIndexItemType()) {
					case SENSE_INDEX:
						if (i < mSenses.size()) {
							indexItem.getSenses().add(mSenses.get(i));
						}
						break;
					case ENTRY_INDEX:
						if (i < mEntries.size()) {
							indexItem.getEntries().add(mEntries.get(i));
						}
						break;
					}
				}
			}
			indexItem.clearUnparsedLinks();
		}
	}

	/**
	 * Every entry is reset to -1 and then renumbered in list order, and senses are numbered across
	 * all entries: entries A (two senses) and B (one) get 0 and 1, and their senses 0, 1 and 2. A
	 * sense without an id takes its index as id; a duplicate id replaces the earlier sense in the
	 * lookup.
	 */
	public void initialiseIdsAndLookupTables() {
		mSenses.clear();
		mSenseLookup.clear();
		for (Entry entry : mEntries) {
			entry.setEntryIndex(-1);
		}
		int entryIndex = 0;
		int senseIndex = 0;
		for (Entry entry : mEntries) {
			entry.setEntryIndex(entryIndex);
			entryIndex++;
			for (Sense sense : entry.getSenses()) {
				sense.setSenseIndex(senseIndex);
				if (!sense.hasId()) {
					sense.setId(Integer.toString(senseIndex));
				}
				senseIndex++;
				mSenseLookup.put(sense.getId(), sense);
				mSenses.add(sense);
			}
		}
			
		// if FLEx XHTML, then go through HTML generated from entries and
		// convert ids in links into E-999, or S-999 format, 
		// e.g. href=\"E-999\"" or href=\"S-999\"".
		if (getSourceType() == SourceType.FLEX_XHTML) {
			processLinksInXhtml();
		}
	}
	

	/**
	 * Entry ids are tried before sense ids, and ids matching neither are written back unchanged:
	 * href="#abc" for an entry with index 5 becomes href="E-5". Only ids made of word characters
	 * match the pattern.
	 */
	private void processLinksInXhtml() {
		for (Entry entry : mEntries) {
			String entryHtml = entry.getHtml();
			if (StringUtils.isNotBlank(entryHtml)) {
				Pattern pattern = Pattern.compile("href=\"#(\\w+)\"");
				Matcher m = pattern.matcher(entryHtml);
		        StringBuffer sb = new StringBuffer(entryHtml.length());
		        while (m.find()) { 
		        	String replace = null;
		        	String id = m.group(1);
		        	Entry linkedEntry = getEntryById(id);
		        	if (linkedEntry != null) {
		    			replace = "href=\"E-" + linkedEntry.getEntryIndex() + "\"";
		        	}
		        	else {
		        		Sense linkedSense = getSenseById(id);
		        		if (linkedSense != null) {
			    			replace = "href=\"S-" + linkedSense.getSenseIndex() + "\"";
		        		}
		        	}
			    	if (replace == null) {
			    		replace = m.group(0);
			    	}
		            // quoteReplacement stops "$" and "\" in the replacement from being read as
		            // group references or escapes.
		            m.appendReplacement(sb, Matcher.quoteReplacement(replace)); 
	            }
		        m.appendTail(sb);
		        String modifiedHtml = sb.toString();
		        entry.setHtml(modifiedHtml);
			}
		}
	}
	
   	/**
   	 * Walks fields before senses, each sense's fields and fields before definition, then fields
   	 * after senses; the flag makes later calls for the same entry do nothing.
   	 */
   	public void resolveRelationLinks(Entry entry) {
   		if (!entry.getLinksResolved()) {
			if (entry.hasFieldsBeforeSenses()) {
				for (Field field : entry.getFieldsBeforeSenses()) {
					resolveRelationLinksInField(field);
				}
			}
			for (Sense sense : entry.getSenses()) {
				if (sense.hasFields()) {
					for (Field field : sense.getFields()) {
						resolveRelationLinksInField(field);
					}
				}
				if (sense.hasFieldsBeforeDef()) {
					for (Field field : sense.getFieldsBeforeDef()) {
						resolveRelationLinksInField(field);
					}
				}
			}
			if (entry.hasFieldsAfterSenses()) {
				for (Field field : entry.getFieldsAfterSenses()) {
					resolveRelationLinksInField(field);
				}
			}
			entry.setLinksResolved(true);
   		}
   	}
   	
   	/**
   	 * A refId such as "E12" or "S7" whose part after the first character passes isPositiveInteger
   	 * is resolved by position, with the number read from the whole refId by getIntFromString. If
   	 * that finds nothing, the entry id lookup and then the sense id lookup are tried, and an
   	 * unresolved relation keeps its link unset.
   	 */
   	private void resolveRelationLinksInField(Field field) {
		Object link = null;
		if (field instanceof Relation) {
			Relation relation = (Relation)field;
			String refId = relation.getRefId();
			String ref2 = (StringUtils.isNotBlank(refId)) ? refId.substring(1) : "";
			if (StringUtils.isPositiveInteger(ref2)) {
				int id = StringUtils.getIntFromString(refId);
				if (refId.startsWith("E")) {
					link = getEntryByEntryIndex(id);
				}
				else if (refId.startsWith("S")) {
					link = getSenseBySenseIndex(id);
				}
			}
			if (link == null) {
				link = getEntryById(refId);
			}
			if (link != null) {
				relation.setLink(link);
			}
			else {
				link = (mSenseLookup != null) ? mSenseLookup.get(refId) : null;
				if (link != null) {
					relation.setLink(link);
				}
			}
		}
	}

	public Entry getEntryById(String refId) {
		return (mEntryLookup != null) ? mEntryLookup.get(refId) : null;
	}
	
   	public Entry getEntryByEntryIndex(int entryIndex) { 
   		if (entryIndex >= 0 && entryIndex < mEntries.size()) {
   			return mEntries.get(entryIndex);
   		}
   		return null;
   	}
   	
	public Sense getSenseById(String refId) {
		return (mSenseLookup != null) ? mSenseLookup.get(refId) : null;
	}
	
	public Sense getSenseBySenseIndex(int senseIndex) {
 		if (senseIndex >= 0 && senseIndex < mSenses.size()) {
 			return mSenses.get(senseIndex);
 		}
		return null;
	}
   	
   	public Entry getEntryByMainEntryIndex(int entryIndex) { 
   		if (entryIndex >= 0 && entryIndex < mMainEntries.size()) {
   			return mMainEntries.get(entryIndex);
   		}
   		return null;
   	}

   	public Indexes getIndexes() {
   		return mIndexes;
   	}
   	
   	/**
   	 * Any other negative id, or an id past the end, returns null.
   	 */
   	public Index getIndexById(int id) {
   		Index result = null;
   		// -2 identifies the semantic domain index
   		if (id == -2) {
   			result = mSemanticDomainIndex;
   		}
   		else if (id >= 0 && id < mIndexes.size()) {
   			result = mIndexes.get(id); 
   		}
   		return result;
   	}
   	
   	public SemanticDomains getSemanticDomains() {
   		return mSemanticDomains;
   	}
   	
   	public boolean hasSemanticDomains() {
   		return mSemanticDomains != null && !mSemanticDomains.isEmpty();
   	}

   	public Index getSemanticDomainIndex() {
   		return mSemanticDomainIndex;
   	}
   	
	/**
	 * Resetting the language means the next updateSemanticDomainLanguage with a non-empty language
	 * rebuilds the index; null domains clear the index.
	 */
	public void setSemanticDomains(SemanticDomains domains, WritingSystem ws) {
		mSemanticDomains = domains;
		mSemanticDomainWs = ws;
		mSemanticDomainLang = null;
		mSemanticDomainIndex = (domains != null) ? domains.buildIndex(ws) : null; 
	}
	
	/**
	 * Rebuilds only when the language differs, treating null and "" as equal: after
	 * setSemanticDomains, update("") does nothing while update("fr") rebuilds.
	 */
	public void updateSemanticDomainLanguage(String lang) {
		if (mSemanticDomains != null && !StringUtils.nullToEmpty(lang).equals(StringUtils.nullToEmpty(mSemanticDomainLang))) {
			mSemanticDomainLang = lang;
			mSemanticDomainIndex = mSemanticDomains.buildIndex(mSemanticDomainWs, lang);
		}
	}
	
	public String getLexiconDb() { 
		return mLexiconDb; 
	}
	
	public void setLexiconDb(String db) { 
		mLexiconDb = db; 
	}

	public SourceType getSourceType() {
		return mSourceType;
	}
	
	/**
	 * Default styles are adjusted only on an actual change of source type.
	 */
	public void setSourceType(SourceType sourceType) {
		if (mSourceType != sourceType) {
			mSourceType = sourceType;
			DefaultStyles.updateStylesOnSourceTypeChanged(getConfig(), sourceType);
		}
	}
	
	@Override
	protected void initUserPreferenceSettings(UserPreferenceSettings settings) {
		Features features = getConfig().getFeatures();
		// Settings are cleared first so repeated calls rebuild the same six settings rather than
		// adding to them.
		settings.clear();
		addSettingForKeepScreenOn(settings, features);
		addSettingForInterfaceLanguage(settings, features);
		addSettingForAppLayoutDirection(settings, features);
		addSettingForResizeKeyboard(settings, features);
		addSettingForAudioAccessMethod(settings, features);
		addSettingForAudioDownloadMode(settings, features);
	}
	
	public boolean isXhtml() {
		return mSourceType == SourceType.FLEX_XHTML;
	}

	public boolean isLift() {
		return mSourceType == SourceType.LIFT;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSubtitle() {
		return mSubtitle;
	}
	
	public void setSubtitle(String title) {
		mSubtitle = title;
	}

	public boolean isNeedToBuildIndexes() {
		return mNeedToBuildIndexes;
	}

	public void setNeedToBuildIndexes(boolean needToBuildIndexes) {
		mNeedToBuildIndexes = needToBuildIndexes;
	}

	public boolean indexesLoadedFromFile() {
		return !mNeedToBuildIndexes;
	}

	@Override
	public boolean isLoaded() {
		return !getEntries().isEmpty();
	}

	/**
	 * Appends without clearing and numbers from zero on each call, so main entry indexes match
	 * list positions only when mMainEntries starts empty, as after clearEntries. Sub-entries and
	 * entries with no lexical name text are left out.
	 */
	public void addEntriesToMainEntries() {
		int mainEntryIndex = 0;
		for (Entry entry : getEntries()) {
			if (!entry.isSubEntry() && entry.getLexicalName().hasText()) {
				mMainEntries.add(entry);
				entry.setMainEntryIndex(mainEntryIndex);
				mainEntryIndex++;
			}
		}
	}

	/**
	 * For FLEx XHTML the stored list itself is returned; otherwise distinct non-blank filenames
	 * from Image fields in all four field groups are collected, in unspecified order.
	 */
	public List<String> getImageFilenames() {
		List<String> result;
		if (mSourceType == SourceType.FLEX_XHTML) {
			result = mImageFilenames;
		}
		else {
			result = new ArrayList<String>();
			Set<String> filenames = new HashSet<String>();
			for (Entry entry : mEntries) {
				if (entry.hasFieldsBeforeSenses()) {
					addImageFilenames(entry.getFieldsBeforeSenses(), filenames);
				}
				for (Sense sense : entry.getSenses()) {
					if (sense.hasFields()) {
						addImageFilenames(sense.getFields(), filenames);
					}
					if (sense.hasFieldsBeforeDef()) {
						addImageFilenames(sense.getFieldsBeforeDef(), filenames);
					}
				}
				if (entry.hasFieldsAfterSenses()) {
					addImageFilenames(entry.getFieldsAfterSenses(), filenames);
				}
			}
			result.addAll(filenames);
		}
		return result;
	}
	
	private void addImageFilenames(List<Field> fields, Set<String> filenames) {
		for (Field field : fields) {
			if (field instanceof Image) {
				String filename = ((Image)field).getFilename();
				if (StringUtils.isNotBlank(filename)) {
					filenames.add(filename);
				}
			}
		}
	}
	
	public void reorderFields() {
		for (Entry entry : getEntries()) {
			reorderFieldsInEntry(entry);
		}
	}
	
	/**
	 * Moves fields between blocks according to each field's config. Removals from the block being
	 * walked happen after its loop rather than inside it, and fieldsToRemove is cleared so the
	 * after-senses pass starts empty.
	 */
	private void reorderFieldsInEntry(Entry entry) {
		Fields fieldsToRemove = new Fields();
		if (entry.hasFieldsBeforeSenses()) {
			// Fields configured to move after senses go in before any sub-entries in the
			// after-senses block.
			for (Field field : entry.getFieldsBeforeSenses()) {
				FieldConfig fc = getFieldConfigForField(field);
				if (fc != null) {
					FieldPositionMoveAction moveAction = fc.getMoves().getMoveAction(FieldPositionBlock.BEFORE_SENSES);
					switch (moveAction) {
					case MOVE_AFTER_SENSES:
						entry.getFieldsAfterSenses().addBeforeSubEntries(field);
						fieldsToRemove.add(field);
						break;
					}
				}
			}
			for (Field field : fieldsToRemove) {
				entry.getFieldsBeforeSenses().remove(field);
			}
			fieldsToRemove.clear();
		}
		
		if (entry.hasSenses()) {
			for (Sense sense : entry.getSenses()) {
				if (sense.hasFields()) {
					int index = 0;
					int firstExampleIndex = -1;
					boolean hasExamples = sense.getFields().hasExamples();
					boolean inOrAfterExamples = false;
					Fields fieldsToMoveBeforeExamples = null;
					Fields fieldsToMoveAfterExamples = null;
					// find all the fields that have to be moved before or after examples 
					for (Field field : sense.getFields()) {
						FieldConfig fc = getFieldConfigForField(field);
						
						if (field instanceof Example) {
							inOrAfterExamples = true;
							if (firstExampleIndex < 0) {
								firstExampleIndex = index;
							}
						}
						
						if (fc != null) {
							FieldPositionMoveAction moveAction = fc.getMoves().getMoveAction(FieldPositionBlock.IN_SENSES);
							switch (moveAction) {
							case MOVE_BEFORE_EXAMPLES:
								if (inOrAfterExamples && hasExamples) {
									if (fieldsToMoveBeforeExamples == null) {
										fieldsToMoveBeforeExamples = new Fields();
									}
									fieldsToMoveBeforeExamples.add(field);
								}
								break;
							case MOVE_AFTER_EXAMPLES:
								if (!inOrAfterExamples && hasExamples) {
									if (fieldsToMoveAfterExamples == null) {
										fieldsToMoveAfterExamples = new Fields();
									}
									fieldsToMoveAfterExamples.add(field);
								}
								break;
							}
						}
						index++;
					}
					
					// Removing a field that sits after the first example leaves firstExampleIndex
					// unchanged, so [N1, Ex1, N2, Ex2] with N2 moved becomes [N1, N2, Ex1, Ex2];
					// offset keeps several moved fields in their original order.
					if (fieldsToMoveBeforeExamples != null) {
						int offset = 0;
						for (Field field : fieldsToMoveBeforeExamples) {
							sense.getFields().remove(field);
							sense.getFields().add(firstExampleIndex + offset, field);
							offset++;
						}
					}
					
					if (fieldsToMoveAfterExamples != null) {
						index = 0;
						// Example: [A, B, Ex1, Ex2] with A and B moved gives lastExampleIndex 3,
						// then [B, Ex1, Ex2, A] and finally [Ex1, Ex2, A, B].
						int lastExampleIndex = 0;
						for (Field field : sense.getFields()) {
							if (field instanceof Example) {
								lastExampleIndex = index;
							}
							index++;
						}
						for (Field field : fieldsToMoveAfterExamples) {
							sense.getFields().remove(field);
							// Each field sat before the last example, so removing it shifts the
							// examples and the fields already moved down by one. Inserting at
							// lastExampleIndex therefore places the fields in order straight
							// after the last example.
							sense.getFields().add(lastExampleIndex, field);
						}
					}
				}
			}
		}

		if (entry.hasFieldsAfterSenses()) {
			// Fields configured to move before senses are appended at the end of the before-senses
			// block.
			for (Field field : entry.getFieldsAfterSenses()) {
				FieldConfig fc = getFieldConfigForField(field);
				if (fc != null) {
					FieldPositionMoveAction moveAction = fc.getMoves().getMoveAction(FieldPositionBlock.AFTER_SENSES);
					switch (moveAction) {
					case MOVE_BEFORE_SENSES:
						entry.getFieldsBeforeSenses().add(field);
						fieldsToRemove.add(field);
						break;
					}
				}
			}
			for (Field field : fieldsToRemove) {
				entry.getFieldsAfterSenses().remove(field);
			}
			fieldsToRemove.clear();
		}
	}
	
	/**
	 * Only Note and Relation fields get a config, looked up by type; SubEntryRelation is tested
	 * before Relation so such fields get none even if they are also Relation instances. A null
	 * result means the field is never moved.
	 */
	private FieldConfig getFieldConfigForField(Field field) {
		FieldConfig fc = null;
		if (field instanceof Note) {
			fc = getConfig().getFieldConfigList().get(FieldType.NOTE, ((Note)field).getType());
		}
		else if (field instanceof SubEntryRelation) {
			// sub-entry relations have no field config
		}
		else if (field instanceof Relation) {
			fc = getConfig().getFieldConfigList().get(FieldType.RELATION, ((Relation)field).getType());
		}
		return fc;
	}
	
	public Metadata getMetadata() { 
		return mMetadata; 
	}

	@Override
    public Metadata getFirstMetadata() { 
		return getMetadata(); 
	}

	@Override
	public void buildAboutBox(StringManager sm) {
	}
	
	@Override
	public ColorSchemes getColorSchemes() {
		// Starts from the default schemes and reorders them with reorderColorSchemesForDab before
		// returning them.
		ColorSchemes colorSchemes = DefaultColors.getColorSchemes();
		DefaultColors.reorderColorSchemesForDab(colorSchemes);
		return colorSchemes;
	}
	
	@Override
	public void addDefaultColors() {
		DefaultColors.addDefaultColors(getConfig());
	}

	public FileInfoList getStyleSheets() { 
		return mStylesheets; 
	}
	
	public void setStyleSheets(FileInfoList styleSheets) { 
		mStylesheets = styleSheets; 
	}
	
	/**
	 * Reader contributions count as on when either "propose-word" or "comment-entry" is set.
	 */
	public boolean hasReaderContributions() {
		Features features = getConfig().getFeatures();
		return features.hasFeature("propose-word") ||
				features.hasFeature("comment-entry");
	}
	
	public boolean hasReaderContributionsWithAudio() {
		return hasReaderContributions() && getConfig().getFeatures().hasFeature("contribute-audio");
	}
	
	@Override
	protected void addPermissions(List<String> permissions) {
		// Audio recording permission is requested only when contributions are on and
		// "contribute-audio" is set.
		if (hasReaderContributionsWithAudio()) {
			addPermission(permissions, AndroidPermission.RECORD_AUDIO);
		}
		
		// Internet permission follows from the Firebase send method check below.
		if (hasReaderContributionsWithFirebaseUpload()) {
			addPermission(permissions, AndroidPermission.INTERNET);
		}
	}
	
	public boolean hasReaderContributionsWithFirebaseUpload() {
		Features features = getConfig().getFeatures();
		// Calling equals on the literal makes a missing "contribute-send-method" value give false
		// rather than an exception.
		return hasReaderContributions() && 
				"firebase".equals(features.getValue("contribute-send-method"));
	}
}
