/*
 * Persists reading-plan state, per-plan feature settings and completed plan items in three SQLite
 * tables, and restores them into the library's plans. Starting or stopping a plan, or completing
 * an item, updates the in-memory Plan and writes rows. A STOPPED or COMPLETED state also deletes
 * that plan's progress and setup rows. Every write creates any missing table first. Reading
 * applies the state rows before the setup and progress rows, because only plans that are started
 * get their setup and progress loaded.
 */
package org.renvaren.app.android.scripture.plans;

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
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.plans.PlanState;

public class PlansManager
{
    /**
     * Stored as the application context, which the getters below cast to ReaderApplication or
     * CommonBaseApplication, so the application object must be an instance of both or those casts
     * throw.
     */
    private final Context mContext;

    public interface SynchronizeWithServerCallback
    {
        void onSyncCompleted();
    }

    private final static String PLAN_STATE_TABLE = "plan_state";
    private final static String PLAN_PROGRESS_TABLE = "plan_progress";
    private final static String PLAN_SETUP_TABLE = "plan_setup";
    private final static String SYNC_DATE = "syncDate";

    private static final String LOG_TAG_PLANS = "Plans";
    private static final String DATE_LONG_AGO = "2000-01-01 12:00:00";

    private final AppLibrary mLibrary;

    /**
     * Cached handle from the data manager; fetched on first use and reused by every read and write
     * here.
     */
    private SQLiteDatabase mDatabase;
    private SynchronizeWithServerCallback mCallback;
    private Date mMostRecentSyncItemDate;

    public PlansManager(Context context, AppLibrary library)
    {
        mContext = context.getApplicationContext();
        mLibrary = library;
    }

    /**
     * Clearing completed items first means a restarted plan begins with no finished items. The
     * state row is written before the setup rows.
     */
    public void startPlan(Plan plan)
    {
        plan.setState(PlanState.STARTED);
        plan.clearCompletedItems();
        writePlanStateToPlanDatabase(plan);     // save state to database
        writePlanSetupToPlanDatabase(plan);     // save the plan "features" to database
    }

    /**
     * Writing STOPPED also deletes the plan's progress and setup rows, so nothing of the previous
     * run remains in the database.
     */
    public void stopPlan(Plan plan)
    {
        plan.setState(PlanState.STOPPED);
        plan.clearCompletedItems();
        writePlanStateToPlanDatabase(plan);     // save state to database
    }

    /**
     * Appends a state row rather than updating one, so the state table keeps a history per plan.
     * Returns false only when a database call throws; a null plan or an unavailable database still
     * returns true.
     */
    public boolean writePlanStateToPlanDatabase(Plan plan)
    {
        boolean result=true;

        if (plan != null) {

            Log.i(LOG_TAG_PLANS,"Saving to Plan Database: " + String.valueOf(plan.getId()) + " State: " + plan.getState().getText());

            // Set on the plan before the database is touched, so the in-memory date changes even
            // if the write below fails.
            plan.setStateDate(DateUtils.getCurrentDate());

            try {

                SQLiteDatabase db = getReadWriteSqlDatabase();
                if (db != null) {

                    createPlanDatabaseTablesIfDoesNotExist(db);

                    final ContentValues cv = new ContentValues();
                    cv.put("plan_id", plan.getId());
                    cv.put("state", plan.getState().getText());
                    cv.put("date", getDateString(plan.getStateDate()));
                    db.insert(PLAN_STATE_TABLE, null, cv);

                    // Only the terminal states clear the plan's other rows; STARTED and other
                    // states leave earlier progress and setup rows in place.
                    if ((plan.getState() == PlanState.STOPPED) || (plan.getState() == PlanState.COMPLETED)) {
                        deletePlanFromProgressTable(plan);  // get rid of all the completed plan item information
                        deletePlanFromSetupTable(plan);     // get rid of all the "features" for the plan
                    }
                }

            } catch (final Exception e) {

                String error = (e.getMessage()!=null) ? e.getMessage() : "";
                Log.e(LOG_TAG_PLANS,"Failed to save plan state to database: " + error);
                result=false;
            }
        }

        return result;
    }

    /**
     * Replaces the plan's stored features with its current ones. For a plan with two features, the
     * stored result is exactly two rows, whatever was there before.
     */
    public boolean writePlanSetupToPlanDatabase(Plan plan)
    {
        boolean result=true;

        if (plan != null) {

            Log.i(LOG_TAG_PLANS,"Saving to Plan Setup Database: " + String.valueOf(plan.getId()));

            try {

                SQLiteDatabase db = getReadWriteSqlDatabase();
                if (db != null) {

                    createPlanDatabaseTablesIfDoesNotExist(db);

                    // Delete and inserts run in one transaction, so a failure part way leaves the
                    // old feature rows rather than a partial set.
                    db.beginTransaction();
                    try {

                        // First delete existing setup records for the plan
                        String sql = "DELETE FROM " + PLAN_SETUP_TABLE + " WHERE plan_id = ?";
                        db.execSQL(sql, new Object[] { String.valueOf(plan.getId()) });

                        // Now add the setup records for the plan
                        for (Feature feature : plan.getFeatures()) {

                            String featureName = feature.getName();
                            String featureValue = feature.getValue();

                            final ContentValues cv = new ContentValues();
                            cv.put("plan_id", plan.getId());
                            cv.put("feature", featureName);
                            cv.put("value", featureValue);
                            db.insert(PLAN_SETUP_TABLE, null, cv);
                        }

                        // If an insert throws, this is skipped and the transaction is rolled
                        // back when it is ended below.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

            } catch (final Exception e) {

                String error = (e.getMessage()!=null) ? e.getMessage() : "";
                Log.e(LOG_TAG_PLANS,"Failed to save plan setup to database: " + error);
                result=false;
            }
        }

        return result;
    }

    public boolean writePlanItemCompletedToPlanDatabase(PlanInfo planInfo)
    {
        return writePlanItemCompletedToPlanDatabase(planInfo.getPlan(),planInfo.getPlanDay(),planInfo.getPlanItem());
    }

    /**
     * Does nothing and returns true when any argument is null or the item is already completed, so
     * a repeated call adds no duplicate progress row.
     */
    public boolean writePlanItemCompletedToPlanDatabase(Plan plan, PlanDay planDay, PlanItem planItem)
    {
        boolean result=true;

        if ((plan != null) && (planDay != null) && (planItem != null) && (planItem.isCompleted()==false)) {

            // If not already started, mark it as started
            if (plan.isStarted()==false) {
                // A plan that is not yet started is started implicitly, and that state row is
                // written before the item is recorded.
                plan.setState(PlanState.STARTED);
                writePlanStateToPlanDatabase(plan);
            }

            // Mark plan item completed
            planItem.setCompleted(true);

            // If done with all items, mark completed
            if (plan.getNextUncompletedPlanDay()==null) {
                // When this was the last open item, the COMPLETED write deletes the plan's
                // progress and setup rows, so no progress row is inserted on this path.
                plan.setState(PlanState.COMPLETED);
                writePlanStateToPlanDatabase(plan);
            }
            else {

                // indexOf gives the item's position within its day, e.g. 0 for the first item. It
                // is -1 if the item is not in the day's list, and a stored -1 is later skipped by
                // the range check when progress is read back.
                int itemIndex = planDay.getItems().indexOf(planItem);
                Log.i(LOG_TAG_PLANS,"Plan Database - Item Completed: " + String.valueOf(plan.getId()) + " Day " + String.valueOf(planDay.getDay()) + " Item " + String.valueOf(itemIndex));

                try {

                    SQLiteDatabase db = getReadWriteSqlDatabase();
                    if (db != null) {

                        createPlanDatabaseTablesIfDoesNotExist(db);

                        final ContentValues cv = new ContentValues();
                        cv.put("plan_id", plan.getId());
                        cv.put("day",planDay.getDay());
                        cv.put("item_index",planDay.getItems().indexOf(planItem));
                        cv.put("date", getDateStringNow());
                        db.insert(PLAN_PROGRESS_TABLE, null, cv);

                    }

                } catch (final Exception e) {

                    String error = (e.getMessage()!=null) ? e.getMessage() : "";
                    Log.e(LOG_TAG_PLANS,"Failed to save plan item to database: " + error);
                    result=false;
                }
            }
        }

        return result;
    }

    /**
     * Each table is created lazily, so a database where only some plan tables exist gets just the
     * missing ones.
     */
    private void createPlanDatabaseTablesIfDoesNotExist(SQLiteDatabase db)
    {
        if (SQLiteDatabaseHelper.tableExists(db, PLAN_STATE_TABLE) == false) {
            String sql = getSqlForCreatePlanStateTable();
            db.execSQL(sql);
        }

        if (SQLiteDatabaseHelper.tableExists(db, PLAN_PROGRESS_TABLE) == false) {
            String sql = getSqlForCreatePlanProgressTable();
            db.execSQL(sql);
        }

        if (SQLiteDatabaseHelper.tableExists(db, PLAN_SETUP_TABLE) == false) {
            String sql = getSqlForCreatePlanSetupTable();
            db.execSQL(sql);
        }
    }


    /**
     * If the data manager returns null, nothing is cached and the next call asks again.
     */
    private SQLiteDatabase getReadWriteSqlDatabase()
    {
        if (mDatabase==null) {
            mDatabase = getDataManager().getReadWriteSqlDatabase();
        }

        return mDatabase;
    }

    /**
     * Runs only while the plan list flags a pending read. The flag is cleared even when reading
     * throws, so a failed read is not retried by later calls.
     */
    public void readPlansFromLocalDatabase()
    {
        if (getLibrary().getPlans().isNeedToReadFromDatabase()==true) {

            try {
                SQLiteDatabase db = getReadWriteSqlDatabase();
                if (db != null) {
                    // State must be read first: the setup and progress readers skip plans that are
                    // not started, and started-ness comes from these state rows.
                    readPlansStateInfoFromLocalDatabase(db);
                    readPlansSetupInfoFromLocalDatabase(db);
                    readPlansProgressInfoFromLocalDatabase(db);
                }

            } catch (Exception e) {

                String error = (e.getMessage() != null) ? e.getMessage() : "";
                Log.e(LOG_TAG_PLANS, "Failed to read plans from database: " + error);
            }

            getLibrary().getPlans().setNeedToReadFromDatabase(false);
        }

    }

    /**
     * For each started plan, loads the plan's days if needed and marks each stored day and item
     * index completed. For example, a row with day 3 and item_index 2 marks the third item of day
     * 3.
     */
    private void readPlansProgressInfoFromLocalDatabase(SQLiteDatabase db)
    {
        if (SQLiteDatabaseHelper.tableExists(db, PLAN_PROGRESS_TABLE)) {
            for (Plan plan : getLibrary().getPlans()) {

                // Only load progress for started plans - and only load the plan when needed
                if (plan.isStarted()) {

                    // Loading is needed so getDay and the day's items exist before stored indexes
                    // are applied to them.
                    if (plan.isLoaded()==false)
                        getDataManager().loadPlan(plan);

                    String sql = "SELECT * FROM " + PLAN_PROGRESS_TABLE + " WHERE plan_id = ?";
                    Cursor rs = db.rawQuery(sql, new String[] { String.valueOf(plan.getId()) });
                    // The count check avoids iterating an empty cursor, where moveToFirst would
                    // leave no row to read.
                    if (rs.getCount() > 0) {
                        rs.moveToFirst();

                        do {

                            int dayInt = rs.getInt(rs.getColumnIndexOrThrow("day"));
                            int itemInt = rs.getInt(rs.getColumnIndexOrThrow("item_index"));

                            // Rows for a day the plan no longer has are ignored.
                            PlanDay planDay = plan.getDay(dayInt);
                            if (planDay != null) {

                                // List.get throws for an index outside the day's items rather than
                                // returning null, so an out-of-range stored index is skipped.
                                PlanItem planItem = (itemInt >= 0 && itemInt < planDay.getItems().size()) ? planDay.getItems().get(itemInt) : null;
                                if (planItem != null)
                                    planItem.setCompleted(true);
                            }

                        } while (rs.moveToNext());
                    }

                    rs.close();
                }

            }
        }
    }

    /**
     * Rows are applied in the order the cursor returns them, so a later row for the same plan
     * overwrites the state and date set by an earlier one. Rows whose plan_id matches no plan in
     * the library are skipped.
     */
    private void readPlansStateInfoFromLocalDatabase(SQLiteDatabase db)
    {
        if (SQLiteDatabaseHelper.tableExists(db, PLAN_STATE_TABLE)) {

            String sql = "SELECT * FROM " + PLAN_STATE_TABLE;
            Cursor rs = db.rawQuery(sql, null);
            if (rs.getCount() > 0) {
                rs.moveToFirst();

                do {

                    String idStr = rs.getString(rs.getColumnIndexOrThrow("plan_id"));
                    String stateStr = rs.getString(rs.getColumnIndexOrThrow("state"));
                    String dateStr = rs.getString(rs.getColumnIndexOrThrow("date"));

                    Plan plan = getLibrary().getPlans().getPlan(idStr);
                    if (plan != null) {
                        // An unrecognised state string makes the plan AVAILABLE rather than
                        // leaving its previous state.
                        PlanState state = PlanState.fromString(stateStr);
                        if (state == null)
                            state = PlanState.AVAILABLE;    // db item with invalid state, set it to available
                        plan.setState(state);
                        plan.setStateDate(dateStr);
                    }

                } while (rs.moveToNext());
            }

            rs.close();
        }
    }

    /**
     * Stored values are written over the features of the loaded plan, so features with no stored
     * row keep the values the plan loaded with.
     */
    private void readPlansSetupInfoFromLocalDatabase(SQLiteDatabase db)
    {
        if (SQLiteDatabaseHelper.tableExists(db, PLAN_SETUP_TABLE)) {
            for (Plan plan : getLibrary().getPlans()) {

                // Only load setup for started plans - and only load the plan when needed
                if (plan.isStarted()) {

                    if (plan.isLoaded()==false)
                        getDataManager().loadPlan(plan);

                    String sql = "SELECT * FROM " + PLAN_SETUP_TABLE + " WHERE plan_id = ?";
                    Cursor rs = db.rawQuery(sql, new String[] { String.valueOf(plan.getId()) });
                    if (rs.getCount() > 0) {
                        rs.moveToFirst();

                        do {

                            String featureName = rs.getString(rs.getColumnIndexOrThrow("feature"));
                            String featureValue = rs.getString(rs.getColumnIndexOrThrow("value"));

                            plan.getFeatures().setValue(featureName,featureValue);

                        } while (rs.moveToNext());
                    }

                    rs.close();
                }

            }
        }
    }

    /**
     * Called when a plan stops or completes; the table check avoids failing when no progress was
     * ever stored.
     */
    private void deletePlanFromProgressTable(Plan plan)
    {
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null && SQLiteDatabaseHelper.tableExists(db, PLAN_PROGRESS_TABLE)) {
            String sql = "DELETE FROM " + PLAN_PROGRESS_TABLE + " WHERE plan_id = ?";
            db.execSQL(sql, new Object[] { String.valueOf(plan.getId()) });
        }
    }

    private void deletePlanFromSetupTable(Plan plan)
    {
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null && SQLiteDatabaseHelper.tableExists(db, PLAN_SETUP_TABLE)) {
            String sql = "DELETE FROM " + PLAN_SETUP_TABLE + " WHERE plan_id = ?";
            db.execSQL(sql, new Object[] { String.valueOf(plan.getId()) });
        }
    }

    /**
     * Drops all three plan tables, removing state, progress and setup for every plan at once; the
     * next write recreates them empty.
     */
    private void deletePlansTablesInDatabase()
    {
        SQLiteDatabase db = getReadWriteSqlDatabase();
        if (db != null) {
            SQLiteDatabaseHelper.deleteTable(db, PLAN_STATE_TABLE);
            SQLiteDatabaseHelper.deleteTable(db, PLAN_PROGRESS_TABLE);
            SQLiteDatabaseHelper.deleteTable(db, PLAN_SETUP_TABLE);
        }
    }



    /**
     * Stored dates use Plan's format, the same text the state reader hands back to setStateDate.
     */
    private String getDateString(Date date)
    {
        // Returns a date/time string for the given date in the plans required format
        return Plan.getDateTimeFormat().format(date);
    }

    private String getDateStringNow()
    {
        // Returns a date/time string for now in the plans required format
        Date date = DateUtils.getCurrentDate();
        return getDateString(date);
    }

    /**
     * id is an INTEGER PRIMARY KEY, so SQLite assigns it on each insert; plan_id is text and is
     * matched against String.valueOf of the plan id in queries.
     */
    private String getSqlForCreatePlanStateTable()
    {
        String sql = "";
        sql += "CREATE TABLE " + PLAN_STATE_TABLE + " (";
        sql += "    id INTEGER PRIMARY KEY, ";
        sql += "    plan_id TEXT, ";
        sql += "    state TEXT, ";
        sql += "    date DATETIME);";

        return sql;
    }

    /**
     * One row per completed item, keyed by plan, day number and position of the item within that
     * day.
     */
    private String getSqlForCreatePlanProgressTable()
    {
        String sql = "";
        sql += "CREATE TABLE " + PLAN_PROGRESS_TABLE + " (";
        sql += "    id INTEGER PRIMARY KEY, ";
        sql += "    plan_id TEXT, ";
        sql += "    day INTEGER, ";
        sql += "    item_index INTEGER, ";
        sql += "    date DATETIME);";

        return sql;
    }

    /**
     * One row per feature name and value for a plan, replaced wholesale by the setup writer.
     */
    private String getSqlForCreatePlanSetupTable()
    {
        String sql = "";
        sql += "CREATE TABLE " + PLAN_SETUP_TABLE + " (";
        sql += "    id INTEGER PRIMARY KEY, ";
        sql += "    plan_id TEXT, ";
        sql += "    feature TEXT, ";
        sql += "    value TEXT);";

        return sql;
    }

    /**
     * Builds a query for state rows whose date text sorts after the given value.
     */
    private String getSqlForSelectAllPlansStartedAfterDate(String date)
    {
        String sql = "";
        sql += "SELECT * ";
        sql += "FROM " + PLAN_STATE_TABLE;
        sql += " WHERE date > '" + date + "'";

        return sql;
    }

    private DataManager getDataManager()
    {
        // Requires the application context to be a ReaderApplication.
        ReaderApplication ra = (ReaderApplication) mContext;
        return ra.getReaderDataManager();
    }

    private FileManager getFileManager()
    {
        return getDataManager().getFileManager();
    }

    private DatabaseManager getDatabaseManager()
    {
        // Requires the application context to be a CommonBaseApplication.
        return ((CommonBaseApplication)mContext).getDatabaseManager();
    }

    private AppLibrary getLibrary()
    {
        return mLibrary;
    }

    private SharedPreferences getSharedPreferences()
    {
        // Same cast requirement as the database manager getter above.
        return ((CommonBaseApplication)mContext).getPreferences();
    }

}
