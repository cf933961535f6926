/*
 * Builds a weighted word index for a dictionary lexicon and stores it in a search_words database
 * table. addSearchWordsTableToDatabase creates the table and its accent-free index, then calls
 * buildSearchWordsIndex. That pass walks every entry and feeds its words into the shared
 * SearchWords collection, reading LIFT fields directly or parsing the entry's XHTML. The collected
 * words are then inserted row by row in one transaction. Both passes report progress and can stop
 * early through the optional callback.
 */
package org.renvaren.app.builder.dictionary.search;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.writer.AppWriterCallback;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.CustomField;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Field;
import org.renvaren.app.lib.dictionary.lexicon.Fields;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.MultiText;
import org.renvaren.app.lib.dictionary.lexicon.MultiTextItem;
import org.renvaren.app.lib.dictionary.lexicon.Note;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Variant;
import org.renvaren.app.lib.dictionary.parser.xhtml.XhtmlSearchWordParser;
import org.renvaren.app.lib.dictionary.search.SearchWord;
import org.renvaren.app.lib.dictionary.search.SearchWords;

public class SearchWordBuilder {
	private final Lexicon mLexicon;
	/**
	 * Shared accumulator: buildSearchWordsIndex fills it and the insert loop reads it, so the
	 * index must be built before any rows are inserted.
	 */
	private final SearchWords mSearchWords;
	/**
	 * May be null; isCancelled then returns false and updateProgress does nothing.
	 */
	private final AppWriterCallback mCallback;
	private final AppPlatform mPlatform;

	public SearchWordBuilder(Lexicon lexicon, AppWriterCallback callback, AppPlatform platform) {
		mLexicon = lexicon;
		mSearchWords = new SearchWords();
		mCallback = callback;
		mPlatform = platform;
	}

	/**
	 * The table must not already exist. Otherwise CREATE TABLE throws; an SQLException is printed
	 * and then thrown, so the build stops.
	 */
	public void addSearchWordsTableToDatabase(String dbFilename) {
		try
		{
			// If no connection is returned, nothing is created or written and the method just
			// returns.
			Connection conn = FileManager.getDatabaseConnection(dbFilename);
			if (conn != null)
			{
				Statement stmt = conn.createStatement();
				String sql = "CREATE TABLE search_words (" +
						"\t word TEXT PRIMARY KEY, " +
						"\t word_no_accents TEXT NOT NULL, " +
						"\t locations TEXT NOT NULL" +
						");";
				stmt.execute(sql);
				sql = "CREATE INDEX index_no_accents ON search_words (word_no_accents)";
				stmt.execute(sql);

				// optimize inserts into table
				conn.setAutoCommit(false);

				// The index is built only after both CREATE statements succeed, so a failing
				// CREATE TABLE stops the build before any entry is read.
				buildSearchWordsIndex();

				sql = "INSERT INTO search_words (word, word_no_accents, locations) VALUES (?,?,?)";
				PreparedStatement pstmt = conn.prepareStatement(sql);
				int numWords = mSearchWords.size();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				for (Map.Entry<String, SearchWord> mapElement : mSearchWords.entrySet()) {
					// Cancelling only breaks out of the loop; the rows inserted so far are still
					// committed below.
					if (isCancelled()) {
						break;
					}
					// Integer share of rows written so far; for example 50 of 200 words gives 25.
					// The body runs only when the map is non-empty, so numWords is never zero
					// here.
					int percent = (i * 100) / numWords;
					updateProgress(getString("Build_Progress_Writing_Search_Index"), percent);
					SearchWord searchWord = mapElement.getValue();
					String word = searchWord.getName();
					// The accent-free copy fills the indexed column, so lookups can match words
					// regardless of accents.
					String wordNoAccents = StringUtils.stripAccents(word);
					// The same StringBuilder is handed to every call that serialises a word's
					// locations.
					String locs = searchWord.getLocations().getLocationsString(sb);
					pstmt.setString(1, word);
					pstmt.setString(2, wordNoAccents);
					pstmt.setString(3, locs);
					pstmt.executeUpdate();
					i++;
				}
				pstmt.close();

				stmt.close();
				// With auto-commit off, none of the inserted rows are stored until this commit.
				conn.commit();
				conn.close();
			}
		}
		catch (SQLException e)
		{
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Processes entries in lexicon order and reports percent done before each one. With no entries
	 * the loop never runs, so numEntries is never used as a zero divisor.
	 */
	private void buildSearchWordsIndex() {
		int numEntries = getLexicon().getEntries().size();
		int i = 0;
		for (Entry entry : getLexicon().getEntries()) {
			if (isCancelled()) {
				break;
			}
			int percent = (i * 100) / numEntries;
			updateProgress(getString("Build_Progress_Building_Search_Index"), percent);
			addSearchWordsFromEntry(entry);
			i++;
		}
	}

	private boolean isCancelled() {
		return mCallback != null && mCallback.isCancelled();
	}

	private void updateProgress(String message, int percent) {
		if (mCallback != null) {
			mCallback.updateProgress(message, percent);
		}
	}

	private Lexicon getLexicon() {
		return mLexicon;
	}

	private void addSearchWordsFromEntry(Entry entry) {
		// LIFT lexicons are read field by field; any other lexicon is read from each entry's
		// XHTML.
		if (getLexicon().isLift()) {
			addSearchWordsFromLiftEntry(entry);
		} else {
			addSearchWordsFromXhtmlEntry(entry);
		}
	}

	private void addSearchWordsFromXhtmlEntry(Entry entry) {
		// A fresh parser per entry writes straight into the shared SearchWords. Parse failures and
		// IO errors are only printed, so one bad entry does not stop the build.
		XhtmlSearchWordParser parser = new XhtmlSearchWordParser();
		parser.setEntry(entry);
		parser.setSearchWords(mSearchWords);
		try {
			InputStream is = new ByteArrayInputStream(entry.getHtml().getBytes(StandardCharsets.UTF_8));
			try {
				parser.setInputStream(is);
				boolean success = parser.parse();
				if (!success) {
					String errorMessage = "Error parsing XHTML: " + parser.getErrorMessage();
					System.out.println(errorMessage);
				}
			} finally {
				is.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Weights passed on: lexical name 200, citation form 150, definitions or glosses 100. Fields
	 * inside senses, before senses and after senses take their weights from
	 * addSearchWordsFromLiftFields.
	 */
	private void addSearchWordsFromLiftEntry(Entry entry) {
		addSearchWordsFromMultiText(entry, entry.getLexicalName(), 200);
		addSearchWordsFromMultiText(entry, entry.getCitationForm(), 150);
		for (Sense sense : entry.getSenses()) {
			if (sense.hasGlossOrDefinitions()) {
				for (WritingSystem ws : getLexicon().getWritingSystems()) {
					// Every writing system of the lexicon is queried, and the result goes to
					// addWordsFromString without the blank check used in
					// addSearchWordsFromMultiText.
					String def = sense.getDefinitionOrGloss(ws);
					mSearchWords.addWordsFromString(entry.getEntryIndex(), def, 100);
				}
			}
			if (sense.hasFields()) {
				addSearchWordsFromLiftFields(entry, sense.getFields());
			}
		}
		if (entry.hasFieldsBeforeSenses()) {
			addSearchWordsFromLiftFields(entry, entry.getFieldsBeforeSenses());
		}
		if (entry.hasFieldsAfterSenses()) {
			addSearchWordsFromLiftFields(entry, entry.getFieldsAfterSenses());
		}
	}

	/**
	 * Only Example, CustomField, Note and Variant fields add words; any other field type is
	 * skipped. Example text weighs 20 and its translations 10.
	 */
	private void addSearchWordsFromLiftFields(Entry entry, Fields fields) {
		for (Field field : fields) {
			if (field instanceof Example) {
				Example example = (Example) field;
				addSearchWordsFromMultiText(entry, example.getText(), 20);
				addSearchWordsFromMultiText(entry, example.getTranslations(), 10);
			} else
			if (field instanceof CustomField) {
				CustomField custom = (CustomField) field;
				addSearchWordsFromMultiText(entry, custom.getText(), 20);
			} else
			if (field instanceof Note) {
				Note note = (Note) field;
				addSearchWordsFromMultiText(entry, note.getNotes(), 10);
			} else
			if (field instanceof Variant) {
				Variant variant = (Variant) field;
				addSearchWordsFromMultiText(entry, variant.getText(), 30);
			}
		}
	}

	private void addSearchWordsFromMultiText(Entry entry, MultiText multiText, int weight) {
		for (MultiTextItem item : multiText) {
			String str = item.getText();
			// Blank items are skipped, so they never reach the word collection.
			if (StringUtils.isNotBlank(str)) {
				mSearchWords.addWordsFromString(entry.getEntryIndex(), str, weight);
			}
		}
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
