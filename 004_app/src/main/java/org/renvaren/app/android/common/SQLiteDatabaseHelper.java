/*
 * Locates a database file under the app's data directory, can seed it once by copying the
 * same-named asset, and opens it directly with SQLiteDatabase. The constructor runs the asset copy
 * only when copyFromAssets is true. openDatabase then opens or creates the file and keeps the
 * handle in mDatabase, which close() releases along with the helper's own connection. The static
 * tableExists and deleteTable work on any handle passed in.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.renvaren.app.android.common.utils.FileUtils;

public class SQLiteDatabaseHelper extends SQLiteOpenHelper {
    public static final boolean COPY_FROM_ASSETS = true;
    public static final boolean NO_COPY_FROM_ASSETS = false;

    private final String mDatabaseFolder;
    private final String mDatabaseFilename;
    private SQLiteDatabase mDatabase;

    public SQLiteDatabaseHelper(Context context, String dbFilename, boolean copyFromAssets) {
        // Version 1 is passed and onCreate and onUpgrade are empty, so the helper builds no schema
        // itself; tables come from the copied asset or from callers.
        super(context, dbFilename, null, 1);
        mDatabaseFilename = dbFilename;
        mDatabaseFolder = getDatabaseFolder(context);

        if (copyFromAssets) {
            initDatabase(context);
        }
    }

    private String getDatabaseFolder(Context context) {
        return context.getApplicationInfo().dataDir + "/databases/";
    }

    private void initDatabase(Context context) {
        boolean mDatabaseExists = checkDatabaseExists();
        if(!mDatabaseExists) {
            // Opening through the framework first creates the database file and its folder, and
            // close then releases that handle so the copy can overwrite the file.
            getReadableDatabase();
            close();
            try {
                copyDatabase(context);
                Log.i("SQLiteDatabaseHelper", "Database created");

            } catch (IOException mIOException) {
                // An IOException during the copy becomes an Error, so an unreadable asset makes
                // the constructor fail instead of leaving an empty database behind.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    private boolean checkDatabaseExists() {
        return FileUtils.fileExists(getDatabaseFilePath());
    }

    private void copyDatabase(Context context) throws IOException {
        InputStream mInput = context.getAssets().open(mDatabaseFilename);
        String outFileName =  getDatabaseFilePath();

        FileUtils.makeDirectories(FileUtils.filePath(outFileName));
        OutputStream mOutput = new FileOutputStream(outFileName);

        byte[] mBuffer = new byte[1024];
        int mLength;
        // Copies in 1 KB chunks until read returns -1; a 2500-byte asset is written as 1024, 1024
        // and 452 bytes.
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    public boolean openDatabase() throws SQLException {
        if (!isDatabaseOpen()) {
            String dbFilename = getDatabaseFilePath();
            if (FileUtils.fileExists(dbFilename)) {
                Log.i("SQLiteDatabaseHelper", "Opening existing database");
            } else {
                Log.i("SQLiteDatabaseHelper", "Database does not exist: need to create a new database");
                // we need to create the database so make sure the folder exists
                FileUtils.makeDirectories(FileUtils.filePath(dbFilename));
            }

            // CREATE_IF_NECESSARY makes an empty database when the file is absent. While mDatabase
            // is set, later calls skip this step and just report true.
            mDatabase = SQLiteDatabase.openDatabase(dbFilename, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        return (mDatabase != null);
    }

    private String getDatabaseFilePath() { return FileUtils.fileSep(mDatabaseFolder, mDatabaseFilename); }

    private boolean isDatabaseOpen() { return (mDatabase != null); }

    @Override
    public synchronized void close() {
        // The database opened directly is closed here and mDatabase is cleared, so
        // isDatabaseOpen returns false afterwards.
        if(mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static boolean tableExists(SQLiteDatabase db, String tableName)
    {
        boolean result = false;
        if (db != null)
        {
            // Indexes and triggers also carry their table's name in tbl_name, so DISTINCT
            // collapses them into at most one row. Any row means the name exists.
            String query = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?";
            try (Cursor cursor = db.rawQuery(query, new String[] { tableName }))
            {
                if (cursor != null && cursor.getCount() > 0)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    public static void deleteTable(SQLiteDatabase db, String tableName)
    {
        if (tableExists(db, tableName))
        {
            try {
                // Identifiers cannot be bound as parameters, so the name is appended as given. Any
                // exception from execSQL is swallowed, and the method returns normally.
                String sql = "DROP TABLE " + tableName;
                db.execSQL(sql);

            } catch (Exception ex) {
                // ignore failure to drop the table
            }
        }
    }
}
