/*
 * Records quiz unlocks and scores for books in a local SQLite table named quiz and replays them
 * into the in-memory Quiz objects of the library's books. Each write updates the book's Quiz
 * first, then creates the table if needed and inserts one row whose action is "U" for an unlock or
 * "S" for a score. readQuizInfoFromLocalDatabase replays every stored row, guarded by a flag so
 * that a successful replay runs only once per manager. The database handle comes from the
 * application's DataManager on first use and is then cached.
 */
package org.renvaren.app.android.scripture.quiz;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.SQLiteDatabaseHelper;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.quiz.Quiz;

public class QuizManager {
 
	private final Context mContext;
	private final AppLibrary mLibrary;

	private SynchronizeWithServerCallback mCallback;
	private SQLiteDatabase mDatabase;
	private Date mMostRecentSyncItemDate; 
	/**
	 * Starts true so the first read goes to the database; it is cleared only after a read that got
	 * a database and threw nothing, so a failed read is tried again on the next call.
	 */
	private boolean mNeedsReadFromLocalDatabase = true;

	private static final String QUIZ_TABLE = "quiz";
	private static final String SYNC_DATE = "syncDate";
	private final static String LOG_TAG_QUIZ = "AB-Quiz";
	private final static String DATE_LONG_AGO = "2000-01-01 12:00:00";

	
// ===============================================================
// SYNC WITH SERVER
// ===============================================================

	public interface SynchronizeWithServerCallback {
		public abstract void onSyncCompleted();
	}
	

	public QuizManager(Context context, AppLibrary library) {
		// The application context is kept because getDataManager casts it to ReaderApplication;
		// any other application type makes that cast throw.
		mContext = context.getApplicationContext();
		mLibrary = library;
	}

	public boolean writeQuizUnlockedToDatabase(BookCollection bc, Book quizBook) {
		boolean success = true;
		
		Log.i(LOG_TAG_QUIZ, "Saving Unlock to Quiz Database: " + quizBook.getBookId());

		// The in-memory quiz is unlocked before the insert, so the unlock holds for this session
		// even when the write throws and the method returns false.
		quizBook.getQuiz().setUnlocked(true);
		try {
			SQLiteDatabase db = getReadWriteSqlDatabase();
			if (db != null) {
				createQuizDatabaseTableIfDoesNotExist(db);
				ContentValues values = new ContentValues();
				values.put("bc", bc.getId());
				values.put("book", quizBook.getBookId());
				values.put("action", "U");
				// Unlock rows carry a zero score only to fill the column; the reader looks at
				// score only for "S" rows.
				values.put("score", 0);
				// Written with Plan's date-time format; the reader turns it back into a Date with
				// Quiz.dateFromString, so the two formats must agree.
				values.put("date", getDateString(DateUtils.getCurrentDate()));
				db.insert(QUIZ_TABLE, null, values);
			}
		} catch (Exception e) { 
			String msg = e.getMessage() != null ? e.getMessage() : "";
			Log.e(LOG_TAG_QUIZ, "Failed to save to quiz database: " + msg);
			success = false;
		}

		return success;
	}
	
	public boolean writeQuizScoreToDatabase(BookCollection bc, Book quizBook, int score) {
		boolean success = true;
		
		Log.i(LOG_TAG_QUIZ, "Saving score to Quiz Database: " + quizBook.getBookId());

		// The in-memory score and the stored row each take the current date separately, so the two
		// timestamps can differ slightly.
		quizBook.getQuiz().addScore(score, DateUtils.getCurrentDate());
		try {
			SQLiteDatabase db = getReadWriteSqlDatabase();
			if (db != null) {
				createQuizDatabaseTableIfDoesNotExist(db);
				ContentValues values = new ContentValues();
				values.put("bc", bc.getId());
				values.put("book", quizBook.getBookId());
				values.put("action", "S");
				values.put("score", score);
				values.put("date", getDateString(DateUtils.getCurrentDate()));
				db.insert(QUIZ_TABLE, null, values);
			}
		} catch (Exception e) { 
			String msg = e.getMessage() != null ? e.getMessage() : "";
			Log.e(LOG_TAG_QUIZ, "Failed to save score to quiz database: " + msg);
			success = false;
		}

		return success;
	}

	/**
	 * Checked on every write, so a table that was dropped is recreated before the next insert.
	 */
	private void createQuizDatabaseTableIfDoesNotExist(SQLiteDatabase db) {
		if ( ! SQLiteDatabaseHelper.tableExists(db, QUIZ_TABLE)) { 
			String sql = getSqlForCreateQuizTable();
			db.execSQL(sql);
		}
	}
	


	/**
	 * A null result is not cached, so every later call asks the DataManager again until it yields
	 * a database.
	 */
	private SQLiteDatabase getReadWriteSqlDatabase() {
		if (mDatabase == null) {
			mDatabase = getDataManager().getReadWriteSqlDatabase();
		}
		return mDatabase;
	}


	public void readQuizInfoFromLocalDatabase() {
		if (needsReadFromLocalDatabase()) {
			try {
				SQLiteDatabase db = getReadWriteSqlDatabase();
				if (db != null) {
					readQuizInfoFromLocalDatabase(db);
					mNeedsReadFromLocalDatabase = false; 
				}
			} catch (Exception e) {
				String msg = e.getMessage() != null ? e.getMessage() : "";
				Log.e(LOG_TAG_QUIZ, "Failed to read quiz info from database: " + msg);
			}
		}
	}
	
	/**
	 * Replays rows in cursor order; a row whose action is null, whose bc and book pair is not in
	 * the library, or whose action is neither "U" nor "S" is skipped. For example the row (bc,
	 * book, "S", 80, date) calls addScore(80, parsed date) on that book's quiz; replaying twice
	 * would add every score twice, which the flag prevents.
	 */
	private void readQuizInfoFromLocalDatabase(SQLiteDatabase db) {
		if (SQLiteDatabaseHelper.tableExists(db, QUIZ_TABLE)) {
			String sql = "SELECT * FROM " + QUIZ_TABLE;
			Cursor rs = db.rawQuery(sql, null);
			int rowCount = rs.getCount();
			// An empty table skips the loop, since moveToFirst followed by reading columns needs
			// at least one row.
			if (rowCount > 0) {
				rs.moveToFirst();
				do { // action U = unlocked, S = score
					String bcId = rs.getString(rs.getColumnIndexOrThrow("bc"));
					String bookId = rs.getString(rs.getColumnIndexOrThrow("book"));
					String action = rs.getString(rs.getColumnIndexOrThrow("action"));
					Book quizBook = getLibrary().getBook(bcId, bookId);
					if (action != null && quizBook != null) {
						if (action.equals("U")) {
							quizBook.getQuiz().setUnlocked(true);
						}
						else if (action.equals("S")) {
							int score = rs.getInt(rs.getColumnIndexOrThrow("score")); 
							String date = rs.getString(rs.getColumnIndexOrThrow("date"));
							Date dateDate = Quiz.dateFromString(date);
							quizBook.getQuiz().addScore(score, dateDate);
						}
					}
				} while (rs.moveToNext());
			}
			rs.close();
		}
	}
	


	private void deletePlansTablesInDatabase() {
		SQLiteDatabase db;

		db = getReadWriteSqlDatabase();
		if (db != null) {
			SQLiteDatabaseHelper.deleteTable(db, QUIZ_TABLE);
		}
	}


	/**
	 * Shared by writes so that every stored date uses one format.
	 */
	private String getDateString(Date date) {
		return Plan.getDateTimeFormat().format(date);		
	}

	
	@SuppressWarnings("unused")
	private String getDateStringNow() {
		Date date = DateUtils.getCurrentDate();
		return getDateString(date);		
	}
	

	
	
	/**
	 * id INTEGER PRIMARY KEY lets SQLite assign each id, since the inserts never supply one.
	 */
	private String getSqlForCreateQuizTable() {
		return "CREATE TABLE " + QUIZ_TABLE + " " +
                "(" +
                "    id INTEGER PRIMARY KEY, " +
                "    bc TEXT, " +
                "    book TEXT, " +
                "    action TEXT, " +
                "    score INTEGER, " +
                "    date DATETIME" +
				");";
	}


	public boolean needsReadFromLocalDatabase() {
		return mNeedsReadFromLocalDatabase;
	}


	private DataManager getDataManager() {
    	ReaderApplication ra = (ReaderApplication) mContext;
        return ra.getReaderDataManager();
    }
	
	@SuppressWarnings("unused")
	private FileManager getFileManager() {
		DataManager dm = getDataManager();
		return dm.getFileManager();
	}

	@SuppressWarnings("unused")
	private DatabaseManager getDatabaseManager() {
		CommonBaseApplication app = (CommonBaseApplication) mContext;
		return app.getDatabaseManager();
	}

	private AppLibrary getLibrary() {
		return mLibrary;
	}

	@SuppressWarnings("unused")
	private SharedPreferences getSharedPreferences() {
		CommonBaseApplication app = (CommonBaseApplication) mContext;
		return app.getPreferences();
	}
	

	
}
