package org.renvaren.app.builder.common.reader.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainTableModel;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.GospelFilm;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.scripture.library.BookCodes;

/**
 * Table model for the gospel films table.
 */
class GospelFilmsTableModel extends BibleBrainTableModel<GospelFilmRow> {

	// Film ID used for the covenant column.
	public static final String COVENANT = "COVENANT";

	// Fixed columns.
	public static final int COL_LANGUAGE = 0;
	public static final int COL_LANGUAGE_CODE = 1;
	public static final int COL_FILESET_NAME = 2;
	public static final int COL_FILESET_ID = 3;

	// First book/film column index.
	public static final int COL_FIRST_FILM = 4;

	// Book codes for film columns (NT order, with covenant at the end).
	private static final String[] FILM_IDS = {
		"MAT", "MRK", "LUK", "JHN", "ACT", COVENANT
	};

	private final List<GospelFilmRow> mRows = new ArrayList<>();
	private final Map<String, GospelFilmRow> mRowsByFilesetId = new HashMap<>();
	/**
	 * Book codes are kept by fileset ID even when no row exists yet, so codes that arrive before
	 * addFilms are still applied when the row is created.
	 */
	private final Map<String, Set<String>> mBookIdsByFilesetId = new HashMap<>();
	private final Map<GospelFilmLanguage, List<GospelFilm>> mFilmsByLanguage = new HashMap<>();
	private final String[] mColumnNames;

	/**
	 * Constructor.
	 *
	 * @param lang Language code for localizing book names in column headers.
	 */
	GospelFilmsTableModel(String lang) {
		List<String> names = new ArrayList<>();
		names.add(getString("Language"));
		names.add(getString("Add_Audio_From_FCBH_Bibles_Dialog_Code"));
		names.add(getString("Add_Video_Wizard_Gospel_Film_Fileset_Label"));
		names.add(getString("Add_Audio_From_FCBH_Bibles_Dialog_Fileset_Id"));
		// Headers are added in FILM_IDS order, which getValueAt relies on to pair each film column
		// with its code.
		for (String bookId : FILM_IDS) {
			names.add(getFilmColumnName(bookId, lang));
		}
		mColumnNames = names.toArray(new String[0]);
	}

	/**
	 * Gets the number of book/film columns.
	 *
	 * @return The number of book/film columns.
	 */
	public static int getFilmCount() {
		return FILM_IDS.length;
	}

	/**
	 * Determines if the specified column index is a book/film column.
	 *
	 * @param index The column index.
	 *
	 * @return true if the column is a book/film column.
	 */
	public static boolean isFilmColumn(int index) {
		// This is true for any index of 4 or more, including ones past the last column, so callers
		// must keep indexes below getColumnCount.
		return index >= COL_FIRST_FILM;
	}

	/**
	 * Gets the column name for a book/film column header.
	 *
	 * @param filmId The book code (or COVENANT).
	 * @param lang Language code for localizing book names.
	 *
	 * @return The column name.
	 */
	public static String getFilmColumnName(String filmId, String lang) {
		String columnName;
		// COVENANT is not a book code, so it is checked before the book name lookup.
		if (COVENANT.equals(filmId)) {
			columnName = getString("Add_Video_Wizard_Films_Dialog_Covenant_Column");
		} else {
			columnName = BookCodes.getBookNameFromBookCode(filmId, lang);
		}
		return columnName;
	}

	/**
	 * Clears all data from the table.
	 */
	@Override
	public void clear() {
		mRows.clear();
		mRowsByFilesetId.clear();
		mBookIdsByFilesetId.clear();
		mFilmsByLanguage.clear();
		// One data-changed event covers all four collections being emptied.
		fireTableDataChanged();
	}

	/**
	 * Gets the gospel film row at the specified row index.
	 *
	 * @param index The row index.
	 *
	 * @return The gospel film row.
	 */
	@Override
	public GospelFilmRow getRow(int index) {
		return mRows.get(index);
	}

	/**
	 * Gets the row index for the specified fileset ID.
	 *
	 * @param filesetId The fileset ID.
	 *
	 * @return The row index, or -1 if not found.
	 */
	@Override
	public int getRowIndex(String filesetId) {
		GospelFilmRow row = mRowsByFilesetId.get(filesetId);
		return (row != null) ? mRows.indexOf(row) : -1;
	}

	/**
	 * Adds the films for a language, merging with existing rows if the same fileset already exists.
	 *
	 * @param language The gospel film language.
	 * @param films The list of films for this language.
	 */
	public void addFilms(GospelFilmLanguage language, List<GospelFilm> films) {
		// A second call for the same language replaces the earlier film list, but rows already
		// added for that list stay in the table.
		mFilmsByLanguage.put(language, films);
		for (GospelFilm film : films) {
			String filesetId = film.getFilesetId();
			GospelFilmRow row = mRowsByFilesetId.get(filesetId);
			// A fileset shared by several languages becomes one row listing all of them, not one
			// row per language.
			if (row != null) {
				// Existing row - add this language.
				row.addLanguage(language);
				// Rows are only appended or cleared, so indexOf returns a stable position, found
				// by a linear scan.
				int index = mRows.indexOf(row);
				fireTableRowsUpdated(index, index);
			} else {
				// New row.
				row = new GospelFilmRow(language, film);

				// Set book IDs if already available.
				Set<String> bookIds = mBookIdsByFilesetId.get(filesetId);
				if (bookIds != null) {
					row.setBookIds(bookIds);
				}

				mRows.add(row);
				mRowsByFilesetId.put(filesetId, row);
				// Fired after the add so the new row's index is size - 1.
				fireTableRowsInserted(mRows.size() - 1, mRows.size() - 1);
			}
		}
	}

	/**
	 * Gets the list of films for a language.
	 *
	 * @param language The gospel film language.
	 *
	 * @return The list of films, or an empty list if none.
	 */
	public List<GospelFilm> getFilmsForLanguage(GospelFilmLanguage language) {
		List<GospelFilm> films = mFilmsByLanguage.get(language);
		// The empty list is new on each call and is not stored, so adding to it does not change
		// the model.
		return (films != null) ? films : new ArrayList<>();
	}

	/**
	 * Sets the book IDs for a fileset.
	 *
	 * @param filesetId The fileset ID.
	 * @param bookIds The set of book codes present in the fileset.
	 */
	public void setBookIds(String filesetId, Set<String> bookIds) {
		// Stored before the row lookup so that a later addFilms for this fileset picks up the
		// codes.
		mBookIdsByFilesetId.put(filesetId, bookIds);
		GospelFilmRow row = mRowsByFilesetId.get(filesetId);
		if (row != null) {
			row.setBookIds(bookIds);
			int index = mRows.indexOf(row);
			fireTableRowsUpdated(index, index);
		}
	}

	/**
	 * Gets the number of rows in the table model.
	 *
	 * @return Number of data rows in table model.
	 */
	@Override
	public int getRowCount() {
		return mRows.size();
	}

	/**
	 * Gets the number of columns in the table model.
	 *
	 * @return Number of columns in table model.
	 */
	@Override
	public int getColumnCount() {
		return mColumnNames.length;
	}

	/**
	 * Gets the column name.
	 *
	 * @param columnIndex The column index.
	 *
	 * @return The column name.
	 */
	@Override
	public String getColumnName(int columnIndex) {
		return mColumnNames[columnIndex];
	}

	/**
	 * Gets the column class.
	 *
	 * @param columnIndex The column index.
	 *
	 * @return The class.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return isFilmColumn(columnIndex) ? Boolean.class : String.class;
	}

	/**
	 * Return value for specified cell.
	 *
	 * @param rowIndex The row index.
	 * @param columnIndex The column index.
	 *
	 * @return The value.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		GospelFilmRow row = mRows.get(rowIndex);
		Object value;
		switch (columnIndex) {
			case COL_LANGUAGE -> value = row.getLanguageNames();
			case COL_LANGUAGE_CODE -> value = row.getIsoCodes();
			case COL_FILESET_NAME -> value = row.getFilmName();
			case COL_FILESET_ID -> value = row.getFilesetId();
			// Film columns map straight onto FILM_IDS: column 4 is MAT and column 9 is COVENANT.
			// An index past the last film column throws ArrayIndexOutOfBoundsException.
			default -> value = row.hasFilm(FILM_IDS[columnIndex - COL_FIRST_FILM]);
		}
		return value;
	}

	/**
	 * Gets a localized string.
	 *
	 * @param id Unique string ID.
	 *
	 * @return The localized string.
	 */
	private static String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
