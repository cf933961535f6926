/*
 * Stores scripture annotations per chapter, either as XML files in an app folder or as rows of a
 * local SQLite table, and keeps that table in step with a per-user path on a remote database. A
 * constant flag picks the storage for every public load, save and delete call; with the table in
 * use, the constructor first moves any leftover annotation files into it. Deletions in the table
 * are soft: the row gets deleted = 1 and a new date, so a later sync can still send it to the
 * server. Sync reads server items stamped after the stored sync time and settles conflicts by
 * modification date. It writes the winning server items locally, marks affected loaded chapters
 * for reload, uploads the remaining local changes one at a time, then records the new sync time
 * and calls back. The open database handle, the upload queue, the callback and the latest sync
 * date are fields shared by these asynchronous steps.
 */
package org.renvaren.app.android.scripture;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.SQLiteDatabaseHelper;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.database.DatabaseItem;
import org.renvaren.app.lib.common.database.DatabaseItems;
import org.renvaren.app.lib.common.database.DatabaseListener;
import org.renvaren.app.lib.common.database.DatabaseReadListener;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.annotations.AnnotationsParser;
import org.renvaren.app.lib.scripture.annotations.AnnotationsWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

public class AnnotationDataManager {

    /**
     * Only doOnSyncCompleted calls this, after the server items are merged and any local changes
     * have been uploaded.
     */
    public interface SynchronizeWithServerCallback {
        void onSyncCompleted();
    }

    /**
     * Chooses the storage for every public operation through isDatabaseUsed; when true, the
     * constructor also moves annotation files into the table.
     */
    private static final boolean USE_DATABASE = true;
    private static final String ANNOTATIONS_FOLDER = "annotations";
    private static final String ANNOTATIONS_TABLE = "annotations";
    /**
     * Key stamped on every item sent to the server and the field the server range read filters on;
     * it also gives the latest date among retrieved items.
     */
    private static final String SYNC_DATE = "syncDate";
    private static final String LOG_TAG_ANNOTATIONS = "Annotations";

    /**
     * Default last-sync time when no preference is stored, so the first sync asks for every server
     * item stamped from this date on.
     */
    private static final String DATE_LONG_AGO = "2000-01-01 12:00:00";

    /**
     * Application context; the helper methods cast it to the application classes to reach the data
     * manager, database manager and preferences.
     */
    private final Context mContext;
    private final AppLibrary mLibrary;
    /**
     * Opened lazily by getReadWriteSqlDatabase and reused for every later read and write.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Local annotations still waiting for upload; processNextAnnotation always sends element 0 and
     * removes it only after the server reports success.
     */
    private Annotations mAnnotationsToProcess;
    private SynchronizeWithServerCallback mCallback;
    /**
     * Latest sync time found so far. It is set from the retrieved server items, replaced with the
     * current time once uploads finish, and saved by updateLastSyncDateTime; null means nothing
     * gets saved.
     */
    private Date mMostRecentSyncItemDate;

    public AnnotationDataManager(Context context, AppLibrary library) {
        // The application context lives as long as the process, so holding it does not keep an
        // activity alive.
        this.mContext = context.getApplicationContext();
        this.mLibrary = library;

        /* If we're using the database, convert any existing "annotations" folder of
         * files to the database. */
        if (isDatabaseUsed()) {
            // Runs before any load, so annotations still held in files are in the table by the
            // time the first database read happens.
            convertAnnotationFilesToDatabase();
        }
    }

    private boolean isDatabaseUsed() {
        return USE_DATABASE;
    }

    /**
     * Loads all the annotations for a specified chapter.
     */
    public void loadAnnotationsForChapter(BookCollection bc, Book book, Chapter chapter) {
        // Both paths replace the chapter's annotations. The database path sets an empty set even
        // when no rows match, while the file path leaves the chapter alone when no file exists.
        if (isDatabaseUsed()) {
            readChapterAnnotationsFromDatabase(bc, book, chapter);
        } else {
            readChapterAnnotationsFromFile(bc, book, chapter);
        }

        /* All the annotations for the chapter have been loaded, so there's no need to reload
         * them in the future. */
        chapter.setAnnotationsReloadNeeded(false);
    }

    /**
     * Loads all the annotations available.
     */
    public Annotations loadAllAnnotations() {
        // Starts from an empty set that the reader fills; if a read fails, whatever was added
        // before the failure is returned.
        Annotations annotations = new Annotations();
        if (isDatabaseUsed()) {
            readAllAnnotationsFromLocalDatabase(annotations);
        } else {
            readAllAnnotationsFromFiles(annotations);
        }

        return annotations;
    }

    /**
     * Saves a single annotation to the database for the specified chapter
     */
    public void saveAnnotation(BookCollection bc, Book book, Chapter chapter, Annotation annotation) {
        // In database mode only this one annotation is written. In file mode the whole chapter
        // file is rebuilt from the chapter's in-memory annotations, so the caller must already
        // have added the annotation to the chapter.
        if (isDatabaseUsed()) {
            saveAnnotationToDatabase(annotation);
        } else {
            saveChapterAnnotationsToFile(bc, book, chapter);
        }
    }

    /**
     * Saves the specified annotations.
     */
    public void saveAnnotations(BookCollection bc, Book book, Chapter chapter, Annotations annotations) {
        // Same split as saveAnnotation: the database gets only the given annotations, and the file
        // is rewritten from the chapter's current contents.
        if (isDatabaseUsed()) {
            saveAnnotationsToDatabase(annotations);
        } else {
            saveChapterAnnotationsToFile(bc, book, chapter);
        }
    }

    /**
     * Deletes the specified annotation and saves the changes to database.
     */
    public void deleteAnnotation(BookCollection bc, Book book, Chapter chapter, Annotation removedAnnotation) {
        // Database deletion is a soft delete. File mode rewrites the file from what the chapter
        // holds, so the annotation must already be gone from the chapter.
        if (isDatabaseUsed()) {
            deleteAnnotationInDatabase(removedAnnotation);
        } else {
            saveChapterAnnotationsToFile(bc, book, chapter);
        }
    }

    /**
     * Deletes all the specified annotations and saves the changes to database.
     */
    public void deleteAnnotations(BookCollection bc, Book book, Chapter chapter, Annotations removedAnnotations) {
        if (isDatabaseUsed()) {
            deleteAnnotationsInDatabase(removedAnnotations);
        } else {
            saveChapterAnnotationsToFile(bc, book, chapter);
        }
    }

    /**
     * When the list of all annotations is displayed to the user, the user can delete the
     * annotations through this list. We need to respond by deleting those annotations as well.
     */
    public void deleteAnnotationFromList(Annotation annotation) {
        Reference ref = annotation.getReference();
        // If the collection or the book cannot be found from the reference, nothing is deleted
        // anywhere.
        BookCollection bc = getLibrary().getBookCollectionFromId(ref.getBookCollectionId());
        Book book = (bc != null ? bc.getBook(ref.getBookId()) : null);
        if (book != null) {
            // Loading the book first makes sure the chapter object exists before its annotations
            // are used.
            getDataManager().loadBookIfNotAlready(bc, book);

            /* The book should be loaded and therefore the chapter will exist. */
            Chapter chapter = book.getChapter(ref.getChapterNumber());
            // Annotations are read only when the chapter has none yet, so in-memory annotations
            // already present are not overwritten by the stored copy.
            if (!chapter.hasAnnotations()) {
                /* Load the annotations for the chapter. */
                loadAnnotationsForChapter(bc, book, chapter);
            }

            /* Now delete the annotation. */
            Annotations annotations = chapter.getAnnotations().remove(annotation.getType(), annotation.getDateModified());

            // The cached page HTML is dropped so the page is rebuilt without the removed
            // annotation.
            chapter.flushCachedHtml();

            if (isDatabaseUsed()) {
                // Only the annotations actually removed from the chapter, matched by type and
                // modification date, are soft-deleted.
                deleteAnnotationsInDatabase(annotations);
            } else {
                saveChapterAnnotationsToFile(bc, book, chapter);
            }
        }
    }

    /*****************************************
     * File read/write
     *******************************************/

    /**
     * Reads all the annotations for the chapter from its annotations file.
     */
    private void readChapterAnnotationsFromFile(BookCollection bc, Book book, Chapter chapter) {
        // The path is the annotations folder joined with the per-chapter name that
        // AnnotationsWriter builds.
        String filename = getAnnotationsFilenameWithPath(bc, book, chapter);

        /* Load the chapter annotations from the file. */
        if (FileUtils.fileExists(filename)) {
            Annotations annotations = new Annotations();
            readAnnotationsFromFile(annotations, filename);
            chapter.setAnnotations(annotations);
        }
    }

    private void readAllAnnotationsFromFiles(Annotations annotations) {
        List<String> filenames = getAnnotationFilenames();
        String folder = getAnnotationsFolder();
        // A null or empty folder listing adds nothing to the collection.
        if (filenames != null && !filenames.isEmpty()) {
            /* Load all the annotations from the files. */
            for (String filename : filenames) {
                String fullFilename = FileUtils.fileSep(folder, filename);
                readAnnotationsFromFile(annotations, fullFilename);
            }
        }
    }

    /**
     * Loads the whole file as text and hands it to the parser as UTF-8 bytes. Parsed annotations
     * are added to the given collection, so callers can gather several files into one set. IO
     * errors are only logged, and anything parsed before the error stays in the collection.
     */
    private void readAnnotationsFromFile(Annotations annotations, String filename) {
        StringBuilder sb = FileManager.loadExternalFileToStringBuilder(filename);
        try {
            // The stream is opened before the inner try, so the finally block always has a stream
            // to close.
            InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
            try {
                AnnotationsParser parser = new AnnotationsParser();
                parser.setAnnotations(annotations);
                parser.setInputStream(is);
                parser.parse();
            } finally {
                // Close the input stream.
                is.close();
            }
        } catch (IOException e) {
            // Falls back to an empty string so the log call gets text even when the exception has
            // no message.
            String message = (e.getMessage() != null ? e.getMessage() : "");
            Log.e(LOG_TAG_ANNOTATIONS, message);
        }
    }

    /**
     * Writes the chapter's full annotation set as XML. When the chapter has no annotations its
     * file is deleted instead, so empty chapters leave no file behind.
     */
    private void saveChapterAnnotationsToFile(BookCollection bc, Book book, Chapter chapter) {
        String filename = getAnnotationsFilenameWithPath(bc, book, chapter);
        if (chapter.hasAnnotations()) {
            AnnotationsWriter writer = new AnnotationsWriter();
            String xml = writer.getAnnotationsXml(bc, book, chapter);
            String folder = FileUtils.filePath(filename);
            // Creates the folder part of the path in case it does not exist yet, before the file
            // is written.
            FileUtils.makeDirectories(folder);
            getFileManager().saveToExternalFile(filename, xml);
        } else if (FileUtils.fileExists(filename)) {
            /* Delete the file, since there are no annotations for it. */
            FileUtils.deleteFile(filename);
        }
    }

    private String getAnnotationsFolder() {
        return FileUtils.fileSep(getFileManager().getAppFilesFolder(), ANNOTATIONS_FOLDER);
    }

    /**
     * Reading and writing both build the name this way, so one chapter always maps to the same
     * file.
     */
    private String getAnnotationsFilenameWithPath(BookCollection bc, Book book, Chapter chapter) {
        String filename = AnnotationsWriter.getAnnotationsFilename(bc, book, chapter);
        return FileUtils.fileSep(getAnnotationsFolder(), filename);
    }

    private List<String> getAnnotationFilenames() {
        return FileUtils.getFilenamesInFolder(getAnnotationsFolder());
    }

    /*****************************************
     * Database work
     *******************************************/

    private void convertAnnotationFilesToDatabase() {
        // Each file is converted on its own and deleted only when saving reports success, so a
        // file that fails stays for the next run. Saving an empty set also reports success, so a
        // file that yields no annotations is deleted too.
        List<String> filenames = getAnnotationFilenames();
        if (filenames != null && !filenames.isEmpty()) {
            String folder = getAnnotationsFolder();
            /* Load all the annotations from the files. */
            for (String filename : filenames) {
                String fullFilename = FileUtils.fileSep(folder, filename);

                Annotations annotations = new Annotations();
                readAnnotationsFromFile(annotations, fullFilename);

                boolean success = saveAnnotationsToDatabase(annotations);
                if (success) {
                    /* Delete the file, now that its contents has been stored in the database. */
                    FileUtils.deleteFile(fullFilename);
                }
            }
        }
    }

    /* Saves a single annotation to the database. */
    private void saveAnnotationToDatabase(Annotation annotation) {
        // A null annotation is ignored and nothing is written.
        if (annotation != null) {
            Annotations annotations = new Annotations();
            annotations.add(annotation);
            saveAnnotationsToDatabase(annotations);
        }
    }

    /**
     * Saves the specified annotations to the database.
     */
    private boolean saveAnnotationsToDatabase(Annotations annotations) {
        // Stays true when there is nothing to save or no database is returned; only a thrown
        // exception turns it false.
        boolean result = true;

        if (annotations != null && !annotations.isEmpty()) {
            Log.i(LOG_TAG_ANNOTATIONS,
                  "Saving " + getItemsStringForLog(annotations.size()) + " to local database: "
                    + getAnnotationsListForLog(annotations));
            try {
                SQLiteDatabase db = getReadWriteSqlDatabase();
                if (db != null) {
                    // The table is created on the first write, so reads earlier than that find no
                    // table and return nothing.
                    createAnnotationsDatabaseTableIfDoesNotExist(db);
                    // The transaction makes the batch all or nothing: an exception skips
                    // setTransactionSuccessful, and endTransaction then rolls back every row
                    // written so far.
                    db.beginTransaction();
                    try {
                    for (Annotation annotation : annotations) {
                        // Page key in the form collection|book.chapter, for example collection C1,
                        // book B, chapter 3 gives "C1|B.3"; chapter reads look rows up by this
                        // value.
                        String pageRef = getPageReferenceColumn(annotation);
                        String dateStr = annotation.getDateAsString();
                        String typeStr = annotation.getType().getText();
                        // Type and date are taken out because they have their own columns; the
                        // read path sets them from those columns and merges the remaining JSON
                        // back in with fromMap.
                        JsonObject jsonDetails = new JsonObject(annotation.toMap());
                        jsonDetails.remove("type");
                        jsonDetails.remove("date");
                        String detailsStr = jsonDetails.toJsonString();

                        boolean isNewAnnotation = false;

                        // An annotation without an id counts as new. It gets an id here, which
                        // changes the caller's object, and its row is inserted rather than
                        // replaced.
                        if (!annotation.hasId()) {
                            annotation.setId(getDataManager().getUniqueId());
                            isNewAnnotation = true;
                        }

                        ContentValues values = new ContentValues();
                        values.put("id", annotation.getId());
                        values.put("date", dateStr);
                        values.put("details", detailsStr);
                        values.put("page", pageRef);
                        values.put("type", typeStr);
                        if (isNewAnnotation) {
                            db.insert(ANNOTATIONS_TABLE, null, values);
                        } else {
                            // Annotations that already have an id are either soft-deleted or
                            // replaced on the primary key id. Server annotations always arrive
                            // with ids, so they always take this branch.
                            if (annotation.isDeleted()) {
                                // Only the deleted flag and the date change, so the stored details
                                // stay. If no row has this id, the update changes nothing and no
                                // row is created.
                                deleteAnnotationInDbTransaction(db, annotation, dateStr);
                            } else {
                                db.replace(ANNOTATIONS_TABLE, null, values);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    } finally {
                    // endTransaction runs whether or not the loop throws.
                    db.endTransaction();
                    }
                }
            } catch (Exception e) {
                String message = (e.getMessage() != null ? e.getMessage() : "");
                Log.e(LOG_TAG_ANNOTATIONS, "Failed to save annotations to database: " + message);
                result = false;
            }
        }

        return result;
    }

    private void deleteAnnotationInDbTransaction(SQLiteDatabase db, Annotation annotation, String dateStr) {
        // Bound arguments carry the date and id, so their values are not spliced into the SQL
        // text.
        String updateSql = "UPDATE " + ANNOTATIONS_TABLE + " SET deleted = 1, date = ? WHERE id = ?";
        db.execSQL(updateSql, new Object[] { dateStr, annotation.getId() });
    }

    private void createAnnotationsDatabaseTableIfDoesNotExist(SQLiteDatabase db) {
        // Checking first means the CREATE statement runs only once for each database.
        if (!SQLiteDatabaseHelper.tableExists(db, "annotations")) {
            String sql = getSqlForCreateAnnotationsTable();
            db.execSQL(sql);
        }
    }

    /**
     * An annotation without a reference gets an empty page key, which no chapter query will match.
     */
    private String getPageReferenceColumn(Annotation annotation) {
        String result = "";
        if (annotation.hasReference()) {
            Reference ref = annotation.getReference();
            // Must produce the same text as the key built in readChapterAnnotationsFromDatabase,
            // or chapter reads will not find these rows.
            result = ref.getBookCollectionId() + "|" + ref.getBookId() + "." + ref.getChapterNumber();
        }
        return result;
    }

    private SQLiteDatabase getReadWriteSqlDatabase() {
        // The handle is asked for once and cached; if the data manager returns null, the next call
        // asks again.
        if (mDatabase == null) {
            mDatabase = getDataManager().getReadWriteSqlDatabase();
        }
        return mDatabase;
    }

    private void readChapterAnnotationsFromDatabase(BookCollection bc, Book book, Chapter chapter) {
        // Builds the same collection|book.chapter key that getPageReferenceColumn stores, so only
        // this chapter's live rows are selected.
        String pageRef = bc.getId() + "|" + book.getBookId() + "." + chapter.getChapterNumber();
        String sql = getSqlForSelectAnnotationsForPage(pageRef);

        Annotations annotations = new Annotations();
        readAnnotationsFromLocalDatabase(annotations, sql);
        chapter.setAnnotations(annotations);
    }

    private void readAllAnnotationsFromLocalDatabase(Annotations annotations) {
        String sql = getSqlForSelectAllAnnotations();
        readAnnotationsFromLocalDatabase(annotations, sql);
    }

    /**
     * Turns each result row into an Annotation: id, date, type and the deleted flag come from
     * columns, and the rest is merged from the JSON details. It returns quietly when the table
     * does not exist. Any exception is logged and ends the read, and rows already added are kept.
     */
    private void readAnnotationsFromLocalDatabase(Annotations annotations, String sql) {
        try {
            SQLiteDatabase db = getReadWriteSqlDatabase();
            if (db != null && SQLiteDatabaseHelper.tableExists(db, "annotations")) {
                JsonParser jsonParser = new JsonParser();
                Cursor rs = db.rawQuery(sql, null);
                // The count check is needed because the do-while body reads a row before it tests
                // moveToNext, so it must not run on an empty cursor.
                if (rs.getCount() > 0) {
                    rs.moveToFirst();

                    do {
                        String idStr = rs.getString(rs.getColumnIndex("id"));
                        String dateStr = rs.getString(rs.getColumnIndex("date"));
                        String typeStr = rs.getString(rs.getColumnIndex("type"));
                        String detailsStr = rs.getString(rs.getColumnIndex("details"));
                        // Any value above zero marks the annotation deleted. The query by date
                        // includes deleted rows, so sync can upload deletions.
                        int deleted = rs.getInt(rs.getColumnIndex("deleted"));

                        AnnotationType type = AnnotationType.fromString(typeStr);
                        Annotation annotation = new Annotation(type);
                        annotation.setId(idStr);
                        annotation.setDateModified(dateStr);
                        annotation.setDeleted(deleted > 0);

                        // The details column holds the JSON written at save time, without the type
                        // and date keys.
                        JsonObject jsonDetails = jsonParser.parse(detailsStr);
                        annotation.fromMap(jsonDetails.getKeyValuePairs());

                        annotations.add(annotation);
                    }
                    while (rs.moveToNext());
                }
                rs.close();
            }
        } catch (Exception e) {
            String message = (e.getMessage() != null ? e.getMessage() : "");
            Log.e(LOG_TAG_ANNOTATIONS, "Failed to read annotations from database: " + message);
        }
    }

    private void deleteAnnotationInDatabase(Annotation annotation) {
        Annotations annotations = new Annotations();
        annotations.add(annotation);
        deleteAnnotationsInDatabase(annotations);
    }

    /**
     * Soft-deletes the whole batch in one transaction. Every annotation gets the same current
     * time, rounded to the second, both in memory and in its row, so the deletion looks newer than
     * the last sync.
     */
    private void deleteAnnotationsInDatabase(Annotations annotations) {
        if (annotations != null && !annotations.isEmpty()) {
            Log.i(LOG_TAG_ANNOTATIONS,
                  "Deleting " + getItemsStringForLog(annotations.size()) + " from local database: "
                    + getAnnotationsListForLog(annotations));
            try {
                SQLiteDatabase db = getReadWriteSqlDatabase();
                // With no table there are no stored rows to mark, so nothing is done.
                if (db != null && SQLiteDatabaseHelper.tableExists(db, "annotations")) {
                    db.beginTransaction();
                    try {
                    Date now = DateUtils.getCurrentDateToNearestSecond();
                    for (Annotation annotation : annotations) {
                        annotation.setDateModified(now);
                        String updateSql = "UPDATE " + ANNOTATIONS_TABLE + " SET deleted = 1, date = ? WHERE id = ?";
                        db.execSQL(updateSql, new Object[] { annotation.getDateAsString(), annotation.getId() });
                    }
                    db.setTransactionSuccessful();
                    } finally {
                    db.endTransaction();
                    }
                }
            } catch (Exception e) {
                String message = (e.getMessage() != null ? e.getMessage() : "");
                Log.e(LOG_TAG_ANNOTATIONS, "Failed to delete annotations in database: " + message);
            }
        }
    }

    /**
     * Deletes the annotations table from the database.
     */
    private void deleteAnnotationsTableInDatabase() {
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null) {
            SQLiteDatabaseHelper.deleteTable(db, "annotations");
        }
    }

    /*****************************************
     * Server database work
     *******************************************/

    private String getServerDatabasePathForAnnotations(DatabaseManager dbManager) {
        // For example, user id u1 and package a.b give
        // "/authenticated-users/u1/apps/a-b/annotations".
        String uid = dbManager.getCurrentUserId();
        String userPath = "/authenticated-users/" + uid;
        // Dots in the package name become dashes, for example "org.renvaren.app" becomes "org-sil-app",
        // so the name works as one path segment.
        String appPath = "/apps/" + getLibrary().getPackageName().replace('.', '-');
        return userPath + appPath + "/" + ANNOTATIONS_TABLE;
    }

    /**
     * Called to download new and revised annotations previously created by this user, plus
     * send new and revised annotations created locally to the cloud server.
     */
    public void synchronizeAnnotationsWithServerDatabase(SynchronizeWithServerCallback callback) {
        final DatabaseManager dbManager = getDatabaseManager();
        // The callback is kept in a field because completion is reported later from listener
        // callbacks.
        this.mCallback = callback;
        // When the user is not signed in, nothing is read or sent and the callback is never
        // called.
        if (dbManager.isSignedIn()) {
            final String path = getServerDatabasePathForAnnotations(dbManager);
            final DatabaseReadListener listener = new DatabaseReadListener() {
                @Override
                public void onDatabaseOperationRetrievedItems(DatabaseItems items) {
                    doAfterRetrievingAnnotationsFromServerDuringSync(dbManager, path, items);
                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    Log.e(LOG_TAG_ANNOTATIONS, "Failed to retrieve annotations from server: " + errorMessage);
                }
            };

            // Asks for server items whose SYNC_DATE lies between the last stored sync time and a
            // far-future upper bound.
            dbManager.readItemsInRange(path, SYNC_DATE, getLastSyncDateTime(), "2100-01-01 00:00:00", false, listener);
        }
    }

    private void doAfterRetrievingAnnotationsFromServerDuringSync(DatabaseManager dbManager, String path,
                                                                  DatabaseItems items) {
        // Cleared so that only the items in this batch decide the next stored sync time.
        mMostRecentSyncItemDate = null;

        /* Convert the items retrieved from the server into annotations. */
        Annotations serverAnnotations = new Annotations();
        // Each server item's key becomes the annotation id, and its values fill the other fields.
        for (DatabaseItem item : items) {
            Annotation annotation = new Annotation();
            annotation.setId(item.getKey());
            annotation.fromMap(item.getValues());

            serverAnnotations.add(annotation);

            /* Update the most recent date and time. */
            mMostRecentSyncItemDate = getMostRecentSyncDate(mMostRecentSyncItemDate, item);
        }

        String logMessage = "Retrieved " + getItemsStringForLog(items.size()) + " from server";
        if (!items.isEmpty()) {
            logMessage += ": " + getAnnotationsListForLog(serverAnnotations);
        }
        Log.i(LOG_TAG_ANNOTATIONS, logMessage);

        /* Get the local annotations that have been modified since the last sync to send up to the
         * server. */
        Annotations localAnnotations = new Annotations();
        // Local rows dated after the last sync, deleted ones included, are the candidates for
        // upload.
        String sql = getSqlForSelectAllAnnotationsAfterDate(getLastSyncDateTime());
        readAnnotationsFromLocalDatabase(localAnnotations, sql);

        /* Filter local and server annotations. */

        /* Remove all server annotations from the list if our local annotation has a dateModified
         * at least as recent. */
        Annotations toRemove = new Annotations();
        // A local annotation that is at least as recent wins. For example, if both are dated
        // 10:00:05, the server copy is dropped and the local one is uploaded.
        for (Annotation serverAnnotation : serverAnnotations) {
            Annotation localAnnotation = localAnnotations.getAnnotationFromId(serverAnnotation.getId());
            if (localAnnotation != null
              && localAnnotation.getDateModified().compareTo(serverAnnotation.getDateModified()) >= 0) {
                toRemove.add(serverAnnotation);
            }
        }
        serverAnnotations.removeAll(toRemove);

        /* Remove all local annotations from the list if the server annotation has a more recent
         * dateModified. */
        toRemove.clear();
        // After the first pass, every server annotation left is strictly newer than any local copy
        // with the same id, so any local annotation with a match is dropped. For example, local
        // 10:00 against server 10:05 keeps only the server one.
        for (Annotation localAnnotation : localAnnotations) {
            Annotation serverAnnotation = serverAnnotations.getAnnotationFromId(localAnnotation.getId());
            if (serverAnnotation != null
              && serverAnnotation.getDateModified().compareTo(localAnnotation.getDateModified()) > 0) {
                toRemove.add(localAnnotation);
            }
        }
        localAnnotations.removeAll(toRemove);

        // Server winners are written locally before the chapters are flagged for reload, and the
        // upload runs last because its completion ends the sync.
        saveAnnotationsToDatabase(serverAnnotations);
        reloadAnnotationsForAffectedBooks(serverAnnotations);
        saveAnnotationsToServer(dbManager, path, localAnnotations);
    }

    /**
     * Keeps the later of the running date and the item's SYNC_DATE. If the key is missing or the
     * date cannot be parsed, the running date is returned unchanged.
     */
    private Date getMostRecentSyncDate(Date mostRecentSyncItemDate, DatabaseItem item) {
        Date newDate = mostRecentSyncItemDate;
        if (item.getValues().containsKey(SYNC_DATE)) {
            String syncDateStr = Annotation.getStringFromMap(item.getValues(), SYNC_DATE);
            Date syncDate = Annotation.dateFromString(syncDateStr);
            if (syncDate != null && (newDate == null || syncDate.compareTo(newDate) > 0)) {
                newDate = syncDate;
            }
        }
        return newDate;
    }

    /**
     * With nothing to upload, the sync finishes at once using the date taken from the server
     * items; if that is null, the stored sync time stays as it was.
     */
    private void saveAnnotationsToServer(DatabaseManager dbManager, String path, Annotations localAnnotations) {
        if (!localAnnotations.isEmpty()) {
            Log.i(LOG_TAG_ANNOTATIONS,
                  "Saving " + getItemsStringForLog(localAnnotations.size()) + " to server: "
                    + getAnnotationsListForLog(localAnnotations));

            // This list is used up in place as each upload succeeds.
            mAnnotationsToProcess = localAnnotations;
            processNextAnnotation(dbManager, path);
        } else {
            doOnSyncCompleted();
        }
    }

    private void doOnSyncCompleted() {
        Log.i(LOG_TAG_ANNOTATIONS, "Last synchronization with server: " + getDateStringNow());
        // The sync time is saved before the callback runs, so anything the callback starts already
        // sees the new time.
        updateLastSyncDateTime();
        if (mCallback != null) {
            mCallback.onSyncCompleted();
        }
    }

    /**
     * Uploads run one after another. Each success removes the head item and sends the next, and
     * only the success of the last item completes the sync. A failure is logged and no further
     * item is sent.
     */
    private void processNextAnnotation(final DatabaseManager dbManager, final String path) {
        if (mAnnotationsToProcess != null && !mAnnotationsToProcess.isEmpty()) {
            DatabaseListener listener = new DatabaseListener() {
                @Override
                public void onDatabaseOperationSuccess() {
                    boolean finished = true;
                    if (!mAnnotationsToProcess.isEmpty()) {
                        mAnnotationsToProcess.remove(0);
                        if (!mAnnotationsToProcess.isEmpty()) {
                            finished = false;
                            processNextAnnotation(dbManager, path);
                        }
                    }
                    if (finished) {
                        // The current time is at or after the SYNC_DATE stamped on every uploaded
                        // item, so the next range read starts after the items just sent.
                        mMostRecentSyncItemDate = new Date();
                        doOnSyncCompleted();
                    }
                }

                @Override
                public void onDatabaseOperationFail(String errorCode, String errorMessage) {
                    Log.e(LOG_TAG_ANNOTATIONS, "Failed to write annotation to server: " + errorMessage);
                }
            };

            Annotation annotation = mAnnotationsToProcess.get(0);
            Map<String, Object> values = annotation.toMap();
            // Stamps the item with the upload time so the server range read can find it by
            // SYNC_DATE.
            values.put(SYNC_DATE, getDateStringNow());
            // The annotation id is the server key, so a later upload with the same id writes to
            // the same item.
            dbManager.addNewItem(path, annotation.getId(), values, listener);
        }
    }

    /**
     * Make sure the chapters will be reloaded for all chapters affected by the annotations, so
     * that the revised annotations will appear on the appropriate pages.
     */
    private void reloadAnnotationsForAffectedBooks(Annotations annotations) {
        if (annotations != null && !annotations.isEmpty()) {
            for (Annotation annotation : annotations) {
                Reference ref = annotation.getReference();
                Book book = getLibrary().getBookFromReference(ref);
                // Only chapters of books that are already loaded are flagged; books that are not
                // loaded are left alone.
                if (book != null && book.isLoaded()) {
                    Chapter chapter = book.getChapter(ref.getChapterNumber());
                    if (chapter != null) {
                        chapter.setAnnotationsReloadNeeded(true);
                    }
                }
            }
        }
    }

    /**
     * Builds one comma-separated line of references for the log, with "[deleted]" after each
     * soft-deleted annotation.
     */
    private String getAnnotationsListForLog(Annotations annotations) {
        StringBuilder sb = new StringBuilder();
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(annotation.getReference().getUsfmReferenceString());
                if (annotation.isDeleted()) {
                    sb.append("[deleted]");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Gets the plural right for the log, for example 1 gives "1 item" and 3 gives "3 items".
     */
    private String getItemsStringForLog(int count) {
        String result;
        if (count == 0) {
            result = "0 items";
        } else if (count == 1) {
            result = "1 item";
        } else {
            result = count + " items";
        }
        return result;
    }

    /**
     * Reads the "sync-time" preference, falling back to DATE_LONG_AGO before the first completed
     * sync.
     */
    private String getLastSyncDateTime() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("sync-time", DATE_LONG_AGO);
    }

    public void resetLastSyncDateTime() {
        // Going back to DATE_LONG_AGO makes the next sync ask the server for every item again.
        mMostRecentSyncItemDate = Annotation.dateFromString(DATE_LONG_AGO);
        updateLastSyncDateTime();
    }

    private void updateLastSyncDateTime() {
        // When the sync found no date, the preference is left unchanged.
        if (mMostRecentSyncItemDate != null) {
            SharedPreferences prefs = getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            String dateStr = Annotation.getDateFormat().format(mMostRecentSyncItemDate);
            editor.putString("sync-time", dateStr);
            editor.apply();
        }
    }

    private String getDateStringNow() {
        Date date = DateUtils.getCurrentDate();
        return Annotation.getDateFormat().format(date);
    }


    /*****************************************
     * SQL statements
     *******************************************/

    private String getSqlForCreateAnnotationsTable() {
        // Because id is the primary key, replace acts as insert-or-update, and deleted defaults to
        // 0 so new rows are live.
        return "CREATE TABLE annotations ("
          + "    id TEXT PRIMARY KEY, "
          + "    date DATETIME, "
          + "    page TEXT, "
          + "    type TEXT, "
          + "    details TEXT, "
          + "    deleted INT DEFAULT 0);";
    }

    private String getSqlForInsertAnnotationRow() {
        return "INSERT INTO annotations (id, date, page, type, details) VALUES (?, ?, ?, ?, ?)";
    }

    private String getSqlForSelectAnnotationsForPage(String pageStr) {
        // Returns only live rows for one page; the page text is placed inside the quotes as it is.
        return "SELECT * FROM annotations WHERE page = '" + pageStr + "' AND deleted = 0";
    }

    private String getSqlForSelectAllAnnotations() {
        return "SELECT * FROM annotations WHERE deleted = 0";
    }

    private String getSqlForSelectAllAnnotationsAfterDate(String date) {
        // The dates compare as text, including deleted rows. With values in the DATE_LONG_AGO
        // layout, text order matches time order.
        return "SELECT * FROM annotations WHERE date > '" + date + "'";
    }

    /*****************************************
     * Helper classes
     *******************************************/

    private DataManager getDataManager() {
        // The cast works only when the application object is a ReaderApplication.
        ReaderApplication ra = (ReaderApplication) mContext;
        return ra.getReaderDataManager();
    }

    private FileManager getFileManager() {
        return getDataManager().getFileManager();
    }

    private DatabaseManager getDatabaseManager() {
        // Requires the application object to be a CommonBaseApplication, like getSharedPreferences
        // does.
        return ((CommonBaseApplication) mContext).getDatabaseManager();
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }

    private SharedPreferences getSharedPreferences() {
        return ((CommonBaseApplication) mContext).getPreferences();
    }
}
