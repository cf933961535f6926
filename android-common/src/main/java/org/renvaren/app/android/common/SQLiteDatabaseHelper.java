package org.renvaren.app.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.renvaren.app.android.common.utils.FileUtils;

/**
 * Can ship a prebuilt database in the assets and copy it to the app's databases folder, recopying
 * whenever the app is installed or updated again.
 */
public class SQLiteDatabaseHelper extends SQLiteOpenHelper
{
	public static final boolean COPY_FROM_ASSETS = true;
	public static final boolean NO_COPY_FROM_ASSETS = false;

	private static final String PREFS_ASSETS_DATABASE = "assets-database";
	private static final String PREF_COPIED_FILENAME = "copied-filename";
	private static final String PREF_COPIED_APP_UPDATE_TIME = "copied-app-update-time";

	private final String mDatabaseFilename;
	private final String mDatabaseFolder;
	private SQLiteDatabase mDatabase;

	public SQLiteDatabaseHelper(Context context, String dbFilename, boolean copyFromAssets)
	{
		// Schema version stays 1 and onCreate/onUpgrade are empty, so schema changes come only
		// from a new asset copy.
		super(context, dbFilename, null, 1);

		mDatabaseFilename = dbFilename;
		mDatabaseFolder = getDatabaseFolder(context);
		if (copyFromAssets)
			initDatabase(context);
	}

	private String getDatabaseFolder(Context context)
	{
		return context.getApplicationInfo().dataDir + "/databases/";
	}

	// If the database does not exist, or if it was copied from the assets of a different
	// version of the app, then copy it from the assets again.
	private void initDatabase(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ASSETS_DATABASE, 0);
		String copiedFilename = prefs.getString(PREF_COPIED_FILENAME, "");
		long copiedUpdateTime = prefs.getLong(PREF_COPIED_APP_UPDATE_TIME, 0L);
		long appUpdateTime = getAppUpdateTime(context);

		// The copy counts as current only if the file exists and both the filename and the package
		// lastUpdateTime match the values saved after the last copy; any app update triggers a
		// fresh copy.
		boolean isCurrent = (this.checkDatabaseExists() &&
			mDatabaseFilename.equals(copiedFilename) && appUpdateTime == copiedUpdateTime);

		if (!isCurrent)
		{
			// Delete the original database just in case.
			SQLiteDatabase.deleteDatabase(new File(getDatabaseFilePath()));

			// By calling this method and empty database will be created into the default system path
			// of your application so we are going to be able to overwrite that database with our database.
			this.getReadableDatabase();

			this.close();

			try
			{
				copyDatabase(context);
				Log.i("SQLiteDatabaseHelper", "Database created");
			}
			catch (IOException e)
			{
				// A failed copy is fatal, so the preferences are never updated with a half-copied
				// database.
				throw new Error("ErrorCopyingDataBase");
			}

			// Remove any old databases if this is a newer version
			if (!copiedFilename.isEmpty() && !copiedFilename.equals(mDatabaseFilename))
				SQLiteDatabase.deleteDatabase(new File(FileUtils.fileSep(mDatabaseFolder, copiedFilename)));

			// Update the preferences with the new time
			prefs.edit()
				.putString(PREF_COPIED_FILENAME, mDatabaseFilename)
				.putLong(PREF_COPIED_APP_UPDATE_TIME, appUpdateTime)
				.apply();
		}
	}

	/**
	 * Returns 0 if the package cannot be found; that matches the default of an unsaved preference,
	 * so the filename check and file existence alone decide.
	 */
	private static long getAppUpdateTime(Context context)
	{
		long result = 0L;
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("SQLiteDatabaseHelper", "Cannot find the app's install time", e);
		}
		return result;
	}

	private boolean checkDatabaseExists()
	{
		return FileUtils.fileExists(getDatabaseFilePath());
	}

	private void copyDatabase(Context context) throws IOException
	{
		//Open your local db as the input stream
		InputStream input = context.getAssets().open(mDatabaseFilename);

		// Path to the just created empty db
		String outFileName = getDatabaseFilePath();

		// Need to make sure the folder(s) exist for this path (e.g. could be something like:
		// ScriptureAppBuilder/ScriptureBurrito/ScriptureBurrito/databases/Burrito.db).
		FileUtils.makeDirectories(FileUtils.filePath(outFileName));

		//Open the empty db as the output stream
		OutputStream output = new FileOutputStream(outFileName);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// The loop stops when read returns 0 or -1; streams are only closed on success, so an
		// IOException leaves them open.
		while ((length = input.read(buffer)) > 0)
			output.write(buffer, 0, length);

		//Close the streams
		output.flush();
		output.close();
		input.close();
	}

	//
	// Try to open the database for use. The return value indicates success.
	//
	public boolean openDatabase()
		throws SQLException
	{
		// Repeat calls reuse the open handle; a missing file is created empty rather than copied
		// from assets.
		if (!isDatabaseOpen())
		{
			String dbFilename = getDatabaseFilePath();
			if (FileUtils.fileExists(dbFilename))
				Log.i("SQLiteDatabaseHelper", "Opening existing database");
			else
			{
				Log.i("SQLiteDatabaseHelper", "Database does not exist: need to create a new database");

				// Need to make sure the folder(s) exist for this path (e.g. could be something like:
				// ScriptureAppBuilder/ScriptureBurrito/ScriptureBurrito/databases/Burrito.db).
				FileUtils.makeDirectories(FileUtils.filePath(dbFilename));
			}

			// The following will open an existing database or create one if it does not exist.
			mDatabase = SQLiteDatabase.openDatabase(dbFilename, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		}

		return (mDatabase != null);
	}

	private String getDatabaseFilePath()
	{
		return FileUtils.fileSep(mDatabaseFolder, mDatabaseFilename);
	}

	private boolean isDatabaseOpen()
	{
		return (mDatabase != null && mDatabase.isOpen());
	}

	@Override
	public synchronized void close()
	{
		if (mDatabase != null)
			mDatabase.close();

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Looks the name up in sqlite_master with a bound parameter; a null db returns false without
	 * querying.
	 */
	public static boolean tableExists(SQLiteDatabase db, String tableName)
	{
		boolean result = false;
		if (db != null)
		{
			String query = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
			try (Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(tableName)}))
			{
				if (cursor != null && cursor.getCount() > 0)
					result = true;
			}
		}
		return result;
	}

	public static void deleteTable(SQLiteDatabase db, String tableName)
	{
		if (tableExists(db, tableName))
		{
			try
			{
				// The name is concatenated into the SQL; this runs only after tableExists finds
				// the name, and any failure to drop is ignored.
				String sql = "DROP TABLE " + tableName;
				db.execSQL(sql);
			}
			catch (Exception ex)
			{
			}
		}
	}
}
