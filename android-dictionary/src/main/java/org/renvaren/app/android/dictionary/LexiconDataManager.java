/*
 * Loads a dictionary lexicon for the Android app and serves its entries on demand. load() builds a
 * fresh Lexicon, parses the config file from assets, creates stub entries and senses from the
 * entries table of a read-only SQLite database, and then reads semantic domains. Full entry
 * content, list summaries and flashcard glosses are fetched later from the same table by entry id,
 * when a screen asks for them. Entry content is kept as XHTML or fed through a shared LIFT parser,
 * depending on the lexicon's source type. Database columns and index assets are read as compressed
 * blobs or plain text according to isDataCompressed(). Searching combines per-word weights from a
 * search_words table and, for multi-word queries, adds weights from entries that match the whole
 * query.
 */
package org.renvaren.app.android.dictionary;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.utils.Encryption;
import org.renvaren.app.android.dictionary.media.DictionaryMediaFileFinder;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.config.DefaultStyles;
import org.renvaren.app.lib.dictionary.flashcard.FlashcardGlosses;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.SubEntryRelation;
import org.renvaren.app.lib.dictionary.parser.IndexParser;
import org.renvaren.app.lib.dictionary.parser.SemanticDomainParser;
import org.renvaren.app.lib.dictionary.parser.config.ConfigParser;
import org.renvaren.app.lib.dictionary.parser.lift.LiftParser;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlSearchEntryParser;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;
import org.renvaren.app.lib.dictionary.writer.EntryHtmlWriter;
import org.renvaren.app.lib.dictionary.writer.FlashcardLanguagesWriter;
import org.renvaren.app.lib.dictionary.writer.WordGamesWriter;

/**
 * Holds one current lexicon at a time; every query and asset read below works against mLexicon, so
 * the lexicon must be set by the constructor, load() or setLexicon() before anything else is
 * called.
 */
public class LexiconDataManager extends CommonDataManager {
    /**
     * Replaced wholesale by load() and setLexicon(); stub entries, lazily loaded content and
     * search results all hang off this object.
     */
    private Lexicon mLexicon;
    private final LexiconApplication mApplication;
    /**
     * Created lazily by getLiftParser() and bound to the lexicon current at that time, which is
     * why setLexicon() clears it.
     */
    private LiftParser mLiftParser;
    private DictionaryMediaFileFinder mMediaFileFinder;

    // Maximum number of entry ids per summary query
    private static final int SUMMARY_QUERY_BATCH_SIZE = 500;

    /**
     * Starts from the lexicon the application already holds; the cast requires the application
     * context to be a LexiconApplication and throws ClassCastException otherwise.
     */
    public LexiconDataManager(Context context)
    {
        super(context);
        mApplication = (LexiconApplication)context.getApplicationContext();
        mLexicon = mApplication.getLexicon();
    }

    protected AppDefinition getAppDefinition() {
        return mLexicon;
    }

    public void readUserPreferences() {
        super.readUserPreferences();
    }

    public boolean loadAppDefinition() {
    	return false;
    }

    /**
     * Replaces the current lexicon with a new one named after the database, then fills it step by
     * step; config parsing comes first so that the feature check in loadSemanticDomains, and
     * anything else that reads config values, sees the parsed configuration.
     */
    public Lexicon load(String lexiconName) {
    	mLexicon = new Lexicon();
    	mLexicon.setLexiconDb(lexiconName);
        loadConfig();
        readUserPreferences();
        loadEntriesFromDatabase();
        loadSemanticDomains();
        DefaultStyles.addDefaultStylesForWritingSystems(mLexicon);
    	return mLexicon;
    }

    private boolean hasEntriesColumn(SQLiteDatabase db, String column) {
        boolean result = false;
        try (Cursor rs = db.rawQuery("PRAGMA table_info(entries)", null)) {
            int colName = rs.getColumnIndex("name");
            while (!result && rs.moveToNext()) {
                result = column.equals(rs.getString(colName));
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Creates one stub Entry per row of the entries table, with only its name, homonym index,
     * subentry flag, optional guid and the right number of empty senses; entry content is loaded
     * later by loadEntryFromDatabase. Nothing happens when the lexicon has no main writing system.
     * Exceptions are printed and swallowed, so a failure leaves whatever entries were already
     * added.
     */
    private void loadEntriesFromDatabase() {
		if (mLexicon.hasMainWritingSystem()) {
            // Counts across all entries, so each sense gets its global position in
            // mLexicon.getSenses(): entries with 2 and then 3 senses get sense indexes 0,1 and
            // 2,3,4.
            int senseIndex = 0;
            String wsCode = mLexicon.getMainWritingSystem().getCode();
            try {
				SQLiteDatabase db = getReadOnlySqlDatabase();
				if (db != null)
				{
                    boolean hasGuid = hasEntriesColumn(db, "guid");
					String sql = "SELECT id, name, homonym_index, type, num_senses"
						+ (hasGuid ? ", guid" : "") + " FROM entries";
					Cursor rs = db.rawQuery(sql, null);
					if (rs.getCount() > 0) {
						rs.moveToFirst();
                        int colId = rs.getColumnIndex("id");
                        int colName = rs.getColumnIndex("name");
                        int colHomIdx = rs.getColumnIndex("homonym_index");
                        int colType = rs.getColumnIndex("type");
                        int colSenses = rs.getColumnIndex("num_senses");
                        // -1 marks the guid column as absent so the loop below skips setGuid.
                        int colGuid = hasGuid ? rs.getColumnIndex("guid") : -1;
						do {
							int id = rs.getInt(colId);
							String name = rs.getString(colName);
                            int homIndex = rs.getInt(colHomIdx);
                            int type = rs.getInt(colType);
							int numSenses = rs.getInt(colSenses);

							// The entry key is the database id as a string, and the same id is
							// kept as the entry index used by every later query on this table.
							Entry entry = mLexicon.addEntry(Integer.toString(id));
							entry.setEntryIndex(id);
							entry.getLexicalName().add(wsCode, name);
							entry.setHomonymIndex(homIndex);
							// A type value of 2 marks a subentry; every other value is treated as
							// a main entry.
							entry.setSubEntry(type == 2);
                            if (colGuid >= 0) {
                                entry.setGuid(rs.getString(colGuid));
                            }
                            for (int i = 0; i < numSenses; i++) {
								Sense sense = entry.addSense();
								mLexicon.getSenses().add(sense);
								sense.setSenseIndex(senseIndex);
								senseIndex++;
							}
						} while (rs.moveToNext());
					}
					rs.close();
					// Runs once after all rows are read, including when the table was empty.
					mLexicon.addEntriesToMainEntries();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
            }
        }
	}

	/**
	 * Goes to the database only when the entry's summary gloss, built with or without part of
	 * speech according to the feature flag, is blank; otherwise the cached gloss already serves
	 * the list view.
	 */
	public void loadEntrySummaryForListView(Entry entry)
	{
		boolean includePartOfSpeech = getLexicon().getAppConfig().hasFeature("summary-gloss-part-of-speech");
		String summary = entry.getSummaryGloss(getLexicon().getWritingSystems(), includePartOfSpeech);
		if (StringUtils.isBlank(summary))
		{
			try {
				SQLiteDatabase db = getReadOnlySqlDatabase();
				if (db != null)
				{
					// The id is the integer entry index, concatenated straight into the query.
					String sql = "SELECT id, name, homonym_index, summary FROM entries WHERE id=" + entry.getEntryIndex();
					Cursor rs = db.rawQuery(sql, null);
					if (rs.getCount() > 0) {
						rs.moveToFirst();
						readEntrySummary(entry, rs);
					}
					rs.close();

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Batched form of loadEntrySummaryForListView. The LinkedHashMap keyed by entry index keeps
	 * the input order and drops duplicate ids, so each id is queried once; rows whose id is not in
	 * the map are ignored. With 1200 ids needing summaries, the loop issues three queries, for ids
	 * 0–499, 500–999 and 1000–1199 of the list.
	 */
	public void loadEntrySummariesForListView(List<Entry> entries) {
		boolean includePartOfSpeech = getLexicon().getAppConfig().hasFeature("summary-gloss-part-of-speech");
		Map<Integer, Entry> entriesToLoad = new LinkedHashMap<>();
		for (Entry entry : entries) {
			String summary = entry.getSummaryGloss(getLexicon().getWritingSystems(), includePartOfSpeech);
			if (StringUtils.isBlank(summary)) {
				entriesToLoad.put(entry.getEntryIndex(), entry);
			}
		}
		// Returning early avoids opening the database and building an empty IN () clause when
		// every entry already has a summary.
		if (entriesToLoad.isEmpty()) {
			return;
		}
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null) {
				List<String> ids = new ArrayList<>();
				for (Integer id : entriesToLoad.keySet()) {
					ids.add(String.valueOf(id));
				}
				for (int start = 0; start < ids.size(); start += SUMMARY_QUERY_BATCH_SIZE) {
					List<String> batch = ids.subList(start, Math.min(start + SUMMARY_QUERY_BATCH_SIZE, ids.size()));
					String sql = "SELECT id, name, homonym_index, summary FROM entries WHERE id IN ("
							+ StringUtils.joinStrings(batch, ",") + ")";
					Cursor rs = db.rawQuery(sql, null);
					int colId = rs.getColumnIndex("id");
					while (rs.moveToNext()) {
						Entry entry = entriesToLoad.get(rs.getInt(colId));
						if (entry != null) {
							readEntrySummary(entry, rs);
						}
					}
					rs.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the first-sense glosses of each language, stored by the builder in the glosses
	 * column, for entries that do not have them yet.
	 */
	public void loadEntryGlossesForFlashcards(List<Entry> entries) {
		Map<Integer, Entry> entriesToLoad = new LinkedHashMap<>();
		for (Entry entry : entries) {
			// A null value means the glosses were never loaded; an entry holding decoded glosses,
			// even empty ones, is not queried again.
			if (entry.getLanguageGlosses() == null) {
				entriesToLoad.put(entry.getEntryIndex(), entry);
			}
		}
		if (entriesToLoad.isEmpty()) {
			return;
		}
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null) {
				List<String> ids = new ArrayList<>();
				for (Integer id : entriesToLoad.keySet()) {
					ids.add(String.valueOf(id));
				}
				for (int start = 0; start < ids.size(); start += SUMMARY_QUERY_BATCH_SIZE) {
					List<String> batch = ids.subList(start, Math.min(start + SUMMARY_QUERY_BATCH_SIZE, ids.size()));
					String sql = "SELECT id, glosses FROM entries WHERE id IN ("
							+ StringUtils.joinStrings(Collections.nCopies(batch.size(), "?"), ",") + ")";
					Cursor rs = db.rawQuery(sql, batch.toArray(new String[0]));
					int colId = rs.getColumnIndex("id");
					int colGlosses = rs.getColumnIndex("glosses");
					while (rs.moveToNext()) {
						Entry entry = entriesToLoad.get(rs.getInt(colId));
						if (entry != null) {
							String glosses;
							if (getLexicon().isDataCompressed()) {
								glosses = FileManager.decryptAndDecompressByteArray(rs.getBlob(colGlosses));
							} else {
								glosses = rs.getString(colGlosses);
							}
							// The column text, decrypted and decompressed first when the data is
							// compressed, is turned into per-language glosses by
							// FlashcardGlosses.decode.
							entry.setLanguageGlosses(FlashcardGlosses.decode(glosses));
						}
					}
					rs.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Expects the cursor to sit on a row that has name, homonym_index and summary columns.
	 * addOrModify overwrites the name for the main writing system, so loading the same entry again
	 * does not add a second name.
	 */
	private void readEntrySummary(Entry entry, Cursor rs) {
		String name = rs.getString(rs.getColumnIndex("name"));
		String wsCode = mLexicon.getMainWritingSystem().getCode();
		entry.getLexicalName().addOrModify(wsCode, name);
		entry.setHomonymIndex(rs.getInt(rs.getColumnIndex("homonym_index")));
		int columnIndex = rs.getColumnIndex("summary");
		String summary;
		if (getLexicon().isDataCompressed()) {
			byte[] bytes = rs.getBlob(columnIndex);
			summary = FileManager.decryptAndDecompressByteArray(bytes);
		} else {
			summary = rs.getString(columnIndex);
		}
		entry.setSummaryGloss(summary);
	}

	/**
	 * Loads an entry's content once; for a subentry whose main-entry index is set (greater than
	 * -1) it also loads that main entry, so both sides of the relation are available. Subentries
	 * referenced from the entry's fields are then loaded recursively, independently of whether the
	 * content was already loaded.
	 */
	public void loadEntryIfNotAlready(Entry entry)
	{
		if (!entry.isLoaded()) {
			loadEntryFromDatabase(entry);
			// The main entry's own subentries are not loaded here, only its content.
			if (entry.isSubEntry() && entry.getIndexOfSubEntrysMainEntry() > -1) {
				Entry mainEntry = mLexicon.getEntryByEntryIndex(entry.getIndexOfSubEntrysMainEntry());
				if (mainEntry != null && !mainEntry.isLoaded()) {
					loadEntryFromDatabase(mainEntry);
				}
			}
		}
		if (!entry.isSubEntriesLoaded()) {
			loadSubentriesForEntry(entry);
		}
	}

	private void loadSubentriesForEntry(Entry entry) {
		// The flag is set before recursing so that a subentry relation leading back to this entry
		// stops instead of recursing forever.
		entry.setSubEntriesLoaded(true);
		// Subentry relations may sit in fields before the senses, in each sense's fields, or in
		// fields after the senses; all three places are scanned.
		if (entry.hasFieldsBeforeSenses()) {
			loadSubEntryFields(entry.getFieldsBeforeSenses());
		}
		if (entry.hasSenses()) {
			for (Sense sense : entry.getSenses()) {
				if (sense.hasFields()) {
					loadSubEntryFields(sense.getFields());
				}
			}
		}
		if (entry.hasFieldsAfterSenses()) {
			loadSubEntryFields(entry.getFieldsAfterSenses());
		}
	}

	/**
	 * Only SubEntryRelation fields with a resolved subentry trigger a load; other field types are
	 * passed over.
	 */
	private void loadSubEntryFields(List<Field> fields) {
		for (Field field : fields) {
			if (field instanceof SubEntryRelation) {
				SubEntryRelation rel = (SubEntryRelation)field;
				Entry subEntry = rel.getSubEntry();
				if (subEntry != null) {
					loadEntryIfNotAlready(subEntry);
				}
			}
		}
	}
    /**
     * The index item's links are parsed first so that its senses and entries exist; then each
     * referenced entry, reached through a sense or directly, is loaded with its subentries.
     */
    public void loadEntriesForIndexItemIfNotAlready(Index index, IndexItem indexItem) {
        mLexicon.parseIndexItemLinks(index, indexItem);
        if (indexItem.hasSenses()) {
            for (Sense sense : indexItem.getSenses()) {
                Entry entry = sense.getEntry();
                if (entry != null) {
                    loadEntryIfNotAlready(entry);
                }
            }
        }
        if (indexItem.hasEntries()) {
            for (Entry entry : indexItem.getEntries()) {
                if (entry != null) {
                    loadEntryIfNotAlready(entry);
                }
            }
        }
    }

    /**
     * Reads the xml column for one entry id and turns it into content according to the lexicon's
     * source type. XHTML sources store the text as the entry's HTML and mark it loaded; LIFT
     * sources hand it to the shared LIFT parser, which works on the lexicon. Returns false when
     * the database is unavailable, the row is missing, the source type is neither of these, or any
     * exception occurs, which is swallowed.
     */
    private boolean loadEntryFromDatabase(Entry entry)
	{
		boolean success = false;
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			if (db != null)
			{
				String sql = "SELECT xml FROM entries WHERE id = " + entry.getEntryIndex();
				Cursor rs = db.rawQuery(sql, null);
				if (rs.getCount() > 0) {		
					rs.moveToFirst();
					int columnIndex = rs.getColumnIndex("xml");
					String xml;
					if (getLexicon().isDataCompressed()) {
						byte[] bytes = rs.getBlob(columnIndex);
						xml = FileManager.decryptAndDecompressByteArray(bytes);
					} else {
						xml = rs.getString(columnIndex);
					}
					switch (mLexicon.getSourceType()) {
						case FLEX_XHTML:
							entry.setHtml(xml);
							entry.setLoaded(true);
							success = true;
							break;
						case LIFT:
							success = parseLiftXml(xml);
							break;
					}
				}
				rs.close();
			}
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Parses one entry's LIFT XML with the shared parser after turning off index building on the
	 * lexicon. A parse failure or IOException is recorded as the error message and logged, and the
	 * result is false; the stream is closed in the finally block in every case.
	 */
	private boolean parseLiftXml(String xml) {
		boolean success = false;
		mLexicon.setNeedToBuildIndexes(false);
		try {
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			try {
				LiftParser parser = getLiftParser();
				parser.setInputStream(is);
				success = parser.parse();
				if (!success) {
					setErrorMessage("Error parsing LIFT: " + parser.getErrorMessage());
					Log.e("LIFT Parser", getErrorMessage());
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			setErrorMessage("Could not process LIFT XML: " + e.getMessage());
			Log.e("LIFT Parser", getErrorMessage());
		}
		return success;
	}

    /**
     * Parses the config asset into mLexicon. A filename without a dot ("Config") is treated as
     * encrypted and one with a dot ("Config.xml") as plain. Config decryption and analytics setup
     * run whenever a filename was found, even if reading it failed. Translation mappings are set
     * on StringManager in every case, including when no config file exists. Returns true only when
     * parsing ran without an IOException.
     */
    private boolean loadConfig() {
        boolean success = false;
        ConfigParser cfgParser = new ConfigParser();
        cfgParser.setLexicon(mLexicon);
        String filename = getConfigFilename();
        if (StringUtils.isBlank(filename))
        {
            setErrorMessage("Configuration file not found");
        }
        else
        {
            boolean isEncrypted = !filename.contains(".");
            StringBuilder sb = getFileManager().loadAssetsFileToStringBuilder(filename, isEncrypted);
            if (sb != null) {
                try {
                    InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                    try {
                        cfgParser.setInputStream(is);
                        cfgParser.parse();
                    } finally {
                        is.close();
                    }
                    success = true;
                } catch (IOException e) {
                    setErrorMessage("Could not process file: " + filename);
                }
            }
            getFileManager().decryptConfig(mLexicon);
            if (getConfig().getAnalytics().isEnabled()) {
                mApplication.getAnalyticsManager().initialise(getConfig().getAnalytics(), mApplication);
            }
        }

        StringManager.INSTANCE.setMappings(mLexicon.getConfig().getTranslationMappings());
        return success;
    }

    private AppConfig getConfig() {
        return mLexicon.getConfig();
    }

    /**
     * Lists the asset root and returns the first name equal to "Config.xml" or "Config", in
     * listing order; returns an empty string when neither exists or listing fails, which
     * loadConfig reports as not found.
     */
    private String getConfigFilename() {
        String output = "";
        try {
            AssetManager assetManager = mApplication.getAssets();
            if (assetManager != null)
            {
                String[] fileList = assetManager.list("");
                if (fileList != null)
                {
                    for (String filename : fileList) {
                        if (filename.equals("Config.xml") || filename.equals("Config")) {
                            output = filename;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return output;
    }

    private void loadMainIndex(String lexiconName) {
        IndexParser indexParser = new IndexParser(getLexicon());
        String filename = getMainIndexFilename(lexiconName);
        String str = loadFromAssets(filename);
        try {
            InputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));
            try {
                indexParser.parseMainIndex(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            setErrorMessage("Could not process index: " + filename);
            Log.e("Index Parser", getErrorMessage());
        }
    }

    /**
     * XHTML lexicons always get ENTRY_INDEX items before parsing. When the index asset cannot be
     * read, loadFromAssets returns null and the index is left unparsed without an error message.
     */
    public void loadIndex(Index index) {
        IndexParser indexParser = new IndexParser(getLexicon());
        String filename = getIndexFilename(index);
        if (getLexicon().isXhtml()) {
            index.setIndexItemType(IndexItemType.ENTRY_INDEX);
        }
        String str = loadFromAssets(filename);
        if (str != null) {
            try {
                InputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));
                try {
                    indexParser.parseIndex(index, is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                setErrorMessage("Could not process index: " + filename);
                Log.e("Index Parser", getErrorMessage());
            }
        }
    }

    /**
     * Runs only when the browse-semantic-domains feature is on. The domains are attached using the
     * first summary-gloss writing system, or the main one when there is none; a missing asset
     * leaves the lexicon without domains.
     */
    private void loadSemanticDomains() {
        if (mLexicon.getConfig().getFeatures().hasFeature("browse-semantic-domains")) {
            String filename = "semantic-domains";
            if (!mLexicon.isDataCompressed()) {
                filename += ".idx";
            }
            String str = loadFromAssets(filename);
            if (str != null) {
                try (InputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"))) {
                    SemanticDomains domains = new SemanticDomainParser().parse(is);
                    mLexicon.setSemanticDomains(domains, getSemanticDomainWritingSystem());
                } catch (IOException e) {
                    setErrorMessage("Could not process semantic domains: " + filename);
                    Log.e("Index Parser", getErrorMessage());
                }
            }
        }
    }

    private WritingSystem getSemanticDomainWritingSystem() {
        WritingSystem ws = mLexicon.getFirstSummaryGlossWritingSystem();
        return ws != null ? ws : mLexicon.getMainWritingSystem();
    }

    /**
     * Compressed data goes through the FileManager's compressed-file loader; otherwise the asset
     * is read as plain text without decryption, and a file that cannot be opened yields null.
     */
    private String loadFromAssets(String filename) {
        String str;
        if (mLexicon.isDataCompressed()) {
            str = getFileManager().loadStringFromCompressedFile(filename);
        }
        else {
            StringBuilder sb = getFileManager().loadAssetsFileToStringBuilder(filename, false);
            str = sb != null ? sb.toString() : null;
        }
        return str;
    }

    private List<String> loadStringListFromAssets(String filename) {
        List<String> strings;
        if (mLexicon.isDataCompressed()) {
            strings = getFileManager().loadStringListFromCompressedFile(filename);
        }
        else {
            strings = getFileManager().loadAssetsFileToStringList(filename, false);
        }
        return strings;
    }


    /**
     * With lexiconName "abc" the name is "abc-main" for compressed data and "abc-main.idx"
     * otherwise.
     */
    private String getMainIndexFilename(String lexiconName) {
        String filename = lexiconName + "-main";
        if (!mLexicon.isDataCompressed()) {
            filename += ".idx";
        }
        return filename;
    }

    /**
     * For an index whose writing system code is "en" the name is "lexicon-en" for compressed data
     * and "lexicon-en.idx" otherwise.
     */
    private String getIndexFilename(Index index) {
        String filename = "lexicon-" + index.getWritingSystem().getCode();
        if (!mLexicon.isDataCompressed()) {
            filename += ".idx";
        }
        return filename;
    }

    /**
     * Loads the about text only when the feature is enabled and has a filename; as with the config
     * file, a filename without a dot is decrypted. Nothing changes when the file cannot be opened.
     */
    public void loadAbout() {
        About about = mLexicon.getAbout();
        String filename = about.getFilename();
        if (about.isEnabled() && StringUtils.isNotBlank(filename)) {
            boolean isEncrypted = !filename.contains(".");
            StringBuilder sb = loadAssetsFileToStringBuilder(mApplication, filename, isEncrypted);
            if (sb != null) {
                about.setText(sb.toString());
            }
        }
    }

    public Lexicon getLexicon() {
		return mLexicon;
	}

	/**
	 * The cached LIFT parser is bound to the old lexicon, so it is dropped and rebuilt for the new
	 * one on next use.
	 */
	public void setLexicon(Lexicon lexicon) {
		mLexicon = lexicon;
		setAppDefinition(lexicon);
		mLiftParser = null;
	}

    /**
     * In plain mode every line is appended followed by "\n". In decrypt mode only the last line
     * read is kept and decrypted after the stream ends, so an encrypted asset is expected to hold
     * a single line. Returns null, with an error message set, when the asset cannot be opened or
     * read.
     */
    private StringBuilder loadAssetsFileToStringBuilder(Context context, String filename, boolean decrypt)
    {
        StringBuilder sb = null;
        String lineToDecrypt = null;
        Encryption encrypter = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");

        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (decrypt)
                {
                    lineToDecrypt = line;
                }
                else
                {
                    sb.append(line).append("\n");
                }
            }
            is.close();

            if (decrypt)
            {
                sb.append(encrypter.decrypt(lineToDecrypt)); // Should only be one line
            }
        } catch (IOException e) {
            setErrorMessage("Could not open file: " + filename);
        }
        return sb;
    }

	// Dictionary Searching ---------------------------------------
	public List<Entry> searchWithDatabase(DictionarySearchParameters searchParams)
	{
		List<Entry> entries = new ArrayList<>();
		try {
			SQLiteDatabase db = getReadOnlySqlDatabase();
			String searchText = searchParams.getSearchText();
			if (db != null && StringUtils.isNotBlank(searchText))
			{
				searchText = searchText.toLowerCase();
				// encode special characters like apostrophes, single and double quotes
				searchText = StringUtils.encodeForSql(searchText);
				if (!searchParams.isMatchAccents()) {
					searchText = StringUtils.stripAccents(searchText);
				}
				
				List<String> searchWords = StringUtils.split(searchText, ' ');
				
				// 1. Get matching entries and weights for each search word
				Map<Integer, Integer> summaryEntriesWithWeights = new HashMap<Integer, Integer>();
				for (String searchWord : searchWords) {
					Map<Integer, Integer> entriesWithWeights = searchSingleWord(db, searchWord,
							searchParams.isMatchAccents(), searchParams.isMatchWholeWords());
					for (Integer index : entriesWithWeights.keySet()) {
						if (summaryEntriesWithWeights.containsKey(index)) {
							summaryEntriesWithWeights.put(index,summaryEntriesWithWeights.get(index) + entriesWithWeights.get(index) + 50);
						} else {
							summaryEntriesWithWeights.put(index, entriesWithWeights.get(index));
						}
					}
				}
				List<Map.Entry<Integer,Integer>> sortedByWeight = new ArrayList<Map.Entry<Integer, Integer>>(summaryEntriesWithWeights.entrySet());
				
				// 2. Search entries if search text is multiple words (if it's one word, we don't need these results) 
				if (searchWords.size() > 1) {
					for (Map.Entry<Integer,Integer> id : sortedByWeight) {
						Entry entry = getLexicon().getEntryByEntryIndex(id.getKey());
						if (entry != null) {
							loadEntryIfNotAlready(entry);
							XhtmlSearchEntryParser parser = null;
							// XHTML entries are matched through a parser of their HTML; other
							// source types pass null.
							if (getLexicon().isXhtml()) {
								parser = new XhtmlSearchEntryParser();
							}
							if (entry.isSearchMatch(searchParams, parser)) {
								id.setValue(id.getValue() + entry.getSearchWeighting());
							}
						}
					}
				}
				// Sorts by descending weight and, for equal weights, by ascending id: (5,80),
				// (2,30), (9,30) comes out as 5, 2, 9.
				Collections.sort(sortedByWeight, new Comparator<Map.Entry<Integer, Integer>>() {
					public int compare(Map.Entry<Integer, Integer> o1,
							Map.Entry<Integer, Integer> o2) {
						int rslt = o1.getValue().compareTo(o2.getValue());
						if (rslt == 0) {
							return o1.getKey().compareTo(o2.getKey());
						} else {
							return -rslt;
						}
					}
				});
				// Ids with no entry in the lexicon are dropped from the result.
				for (Map.Entry<Integer,Integer> id : sortedByWeight) {
					Entry entry = getLexicon().getEntryByEntryIndex(id.getKey());
					if (entry != null) {
						entries.add(entry);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("Search", ex.toString());
		}
		return entries;
	}

	/**
	 * Looks up the word in the accented or accent-free column, by equality for whole words or by
	 * LIKE substring otherwise. Each locations value is a space-separated list of tokens such as
	 * "12(30)", meaning entry 12 with weight 30; a bare token such as "7" gets weight 10. Only the
	 * highest weight per entry is kept, so "12(30) 7 12(40)" gives {12: 40, 7: 10}. A token that
	 * is neither form throws NumberFormatException, which reaches the caller's catch.
	 */
	private Map<Integer, Integer> searchSingleWord(SQLiteDatabase db,
			                                       String searchWord,
			                                       boolean matchAccents,
			                                       boolean matchWholeWords) {
		String column = (matchAccents) ? "word" : "word_no_accents";
		String sql = "SELECT " + column + ", locations FROM search_words ";
		if (matchWholeWords) {
			sql += "WHERE " + column + " = '" + searchWord + "'";
		} else {
			sql += "WHERE " + column + " LIKE '%" + searchWord + "%'";
		}
		Map<Integer, Integer> entriesWithWeights = new HashMap<>();
		Cursor rs = db.rawQuery(sql, null);
		if (rs.getCount() > 0) {		
			rs.moveToFirst();
			Pattern patt_id_weight = Pattern.compile("(\\d+)\\((\\d+)\\)");
            int colLocations = rs.getColumnIndex("locations");
            do {
                String locs = rs.getString(colLocations);
				if (StringUtils.isNotBlank(locs)) {
					List<String> ids = StringUtils.split(locs, ' ');
					for (String id : ids) {
						Matcher m = patt_id_weight.matcher(id);
						Integer index;
						Integer weight;
						if (m.find()) {
							index = Integer.valueOf(m.group(1));
							weight = Integer.valueOf(m.group(2));
						} else {
							index = Integer.valueOf(id);
							weight = 10;
						}
						if (entriesWithWeights.containsKey(index)) {
							if (entriesWithWeights.get(index) < weight) {
								entriesWithWeights.put(index, weight);
							}
						} else {
							entriesWithWeights.put(index, weight);
						}
					}
				}
			} while (rs.moveToNext());
		}
		rs.close();
		return entriesWithWeights;
	}

	// Other Methods ---------------------------------------

    public DictionaryMediaFileFinder getMediaFileFinder() {
        // Created once on first use and reused afterwards.
        if (mMediaFileFinder == null) {
            mMediaFileFinder = new DictionaryMediaFileFinder(mApplication, getAppDefinition(), getFileManager());
        }
        return mMediaFileFinder;
    }

    private LiftParser getLiftParser()
	{
		// Created once and bound to the lexicon current at that moment; setLexicon() clears it so
		// the next call binds the new lexicon.
		if (mLiftParser == null)
		{
			mLiftParser = new LiftParser();
			mLiftParser.setLexicon(getLexicon());
		}
		return mLiftParser;
	}

	/**
	 * Each call returns a new writer for the current lexicon, set up by the inherited initWriter.
	 */
	public FlashcardLanguagesWriter getFlashcardLanguagesWriter() {
		FlashcardLanguagesWriter writer = new FlashcardLanguagesWriter(mLexicon);
		initWriter(writer);
		return writer;
	}

	public WordGamesWriter getWordGamesWriter() {
		WordGamesWriter writer = new WordGamesWriter(mLexicon);
		initWriter(writer);
		return writer;
	}

	/**
	 * Uses the lexicon passed in rather than mLexicon, and attaches the illustration filenames
	 * from the inherited getIllustrationFilenames.
	 */
	public EntryHtmlWriter getEntryHtmlWriter(Lexicon lexicon, String lang) {
		EntryHtmlWriter writer = new EntryHtmlWriter(lang);
		writer.setLexicon(lexicon);
        writer.setIllustrationFilenames(getIllustrationFilenames());
		return writer;
	}
}
