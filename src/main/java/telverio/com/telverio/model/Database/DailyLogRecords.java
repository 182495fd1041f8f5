/*
 * Keeps one row of gait and walking totals per day in the daily_logs table, keyed by days since
 * 2000. getInstance gives the singleton that is registered as a table, and the static methods
 * share one DatabaseHelper that onCreate, onUpgrade or setupDB must set before any query runs.
 * getDailyLogRecords folds up to four activity logs into one record by keeping the larger value of
 * each field. insertOrUpdateRecord then stores that record as an upsert for its day.
 * fetchAllRecords reads every row back sorted by day. Each query method closes its cursor and the
 * database before returning.
 */
package telverio.com.telverio.model.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.database.ISQLiteMappDatabse;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.utill.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DailyLogRecords implements ISQLiteMappDatabse {

    /**
     * Created lazily by getInstance; records built by fetch and combine are separate objects.
     */
    private static DailyLogRecords instance;

    // Table Name
    private static final String TABLE_NAME = "daily_logs";

    // Table columns
    private static final String KEY_ID = "num_days";
    private static final String GAIT_TIME = "gait_time";
    private static final String PACE = "pace";
    private static final String STEP_COUNT = "step_count";
    private static final String WALK_TIME = "walk_time";
    private static final String DISTANCE = "distance";
    private static final String SWING_TO_STANCE_RATION = "swing_ratio";

    // Database creation syntax
    private static final String CREATE_TABLE_STR = "CREATE TABLE "
            + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + GAIT_TIME + " INTEGER,"
            + PACE + " INTEGER,"
            + STEP_COUNT + " INTEGER,"
            + WALK_TIME + " INTEGER, "
            + DISTANCE + " REAL,"
            + SWING_TO_STANCE_RATION + " INTEGER" + ")";

    /**
     * Static, so whichever of onCreate, onUpgrade or setupDB ran last decides the helper used by
     * every static method.
     */
    private static DatabaseHelper mDbHelper;

    // Day Log Models
    public Double distance;
    public int pace;
    public int stepCount;
    public int gaitModeTime;
    public int walkingTime;
    public int swingToStanceRatio;
    public int daysSince2000;
    /**
     * Not a stored column; rebuilt from daysSince2000 when rows are read.
     */
    public Date date;

    public static DailyLogRecords getInstance() {
        if (instance == null) {
            instance = new DailyLogRecords();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, DatabaseHelper dbHelper) {
        // Saves the helper so static methods work even when the table was just created through
        // this callback.
        mDbHelper = dbHelper;
        // creating daily_logs table
        db.execSQL(CREATE_TABLE_STR);
        Log.d("Database", "DailyLogRecords onCreate called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, DatabaseHelper databaseHelper, int oldVersion, int newVersion) {
        // Only refreshes the helper and leaves the existing table and its rows as they are.
        mDbHelper = databaseHelper;
        Log.d("Database", "DailyLogRecords onUpgrade called");
    }

    @Override
    public void init() {
        // Registers this singleton with DatabaseHelper, which later invokes onCreate and onUpgrade
        // on it.
        DatabaseHelper.addTable(this);
    }

    @Override
    public void setupDB() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    // fechting all records from the daily_logs talbe.
    public static ArrayList<DailyLogRecords> fetchAllRecords()
    {
        ArrayList<DailyLogRecords> list = new ArrayList<DailyLogRecords>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        // Throws a NullPointerException if the helper has not yet been set by setupDB or a
        // callback.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                DailyLogRecords record = new DailyLogRecords();
                record.daysSince2000 = c.getInt(c.getColumnIndex(KEY_ID));
                record.gaitModeTime = c.getInt(c.getColumnIndex(GAIT_TIME));
                record.pace = c.getInt(c.getColumnIndex(PACE));
                record.stepCount= c.getInt(c.getColumnIndex(STEP_COUNT));
                record.walkingTime = c.getInt(c.getColumnIndex(WALK_TIME));
                // The REAL column is read as a float and widened to double, so it has float
                // precision.
                record.distance = (double) c.getFloat(c.getColumnIndex(DISTANCE));
                record.swingToStanceRatio = c.getInt(c.getColumnIndex(SWING_TO_STANCE_RATION));
                // Derived from the key, so date and daysSince2000 always agree for fetched rows.
                record.date = AppUtil.getDateFromDaysSince2000(record.daysSince2000);

                // adding to records list
                list.add(record);
            } while (c.moveToNext());
        }
        c.close();
        // Both the cursor and the database are closed before the list is sorted and returned.
        closeDB();
        // Sort all Available records for correct order
        if(list.size()>0)
            getInstance().sortArray(list);
        return list;
    }

    // Sort array by daysSince2000.
    public void sortArray(ArrayList<DailyLogRecords> records)
    {
        // sortArray is an instance method because DailyLogComparator is an inner class that needs
        // an enclosing instance, which is why fetchAllRecords goes through getInstance.
        Collections.sort(records, new DailyLogComparator());
    }

    public class DailyLogComparator implements Comparator<DailyLogRecords>
    {
        @Override
        public int compare(DailyLogRecords lhs, DailyLogRecords rhs) {
            // Ascending by day, using Integer.compareTo, which cannot overflow the way subtracting
            // the two values could.
            return Integer.valueOf(lhs.daysSince2000).compareTo(rhs.daysSince2000);
        }
    }

    // Insert Daily Log Data in Database if log date not alrady available, else update the Daily LOg data for that previous date.
    public static boolean insertOrUpdateRecord(DailyLogRecords dailyLogRecords)
    {
        // If date is already available in database, overwrite its values with the current ones.
        String previousLogRecordFetchQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + dailyLogRecords.daysSince2000;

        // Looks for an existing row for the same day to choose between update and insert.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(previousLogRecordFetchQuery, null);

        SQLiteDatabase dbWriteable = mDbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put(GAIT_TIME, dailyLogRecords.gaitModeTime);
        initialValues.put(PACE, dailyLogRecords.pace);
        initialValues.put(STEP_COUNT, dailyLogRecords.stepCount);
        initialValues.put(WALK_TIME, dailyLogRecords.walkingTime);
        initialValues.put(DISTANCE, dailyLogRecords.distance);
        initialValues.put(SWING_TO_STANCE_RATION, dailyLogRecords.swingToStanceRatio);
        // Keeps -1 if neither branch runs to completion.
        long result = -1;

        if(c.getCount() > 0){
            // The key column is left out of the values here, so the day number of the row never
            // changes.
            result = dbWriteable.update(TABLE_NAME, initialValues, KEY_ID + "=" + dailyLogRecords.daysSince2000, null);
        } else {
            // Only a new row needs the key, since the column is an INTEGER PRIMARY KEY.
            initialValues.put(KEY_ID, dailyLogRecords.daysSince2000);
            result = dbWriteable.insert(TABLE_NAME, null, initialValues);
        }

        c.close();
        closeDB();

        // update returns the number of rows changed and insert returns the new row ID or -1, so
        // true only means that no error was reported.
        return result >= 0;
    }

    // Combine up to four activity logs into a single day log record.
    public static DailyLogRecords getDailyLogRecords(BleEpgDailyLogData activityLog1, BleEpgDailyLogData activityLog2, BleEpgDailyLogData activityLog3, BleEpgDailyLogData activityLog4)
    {
        // The first non-null log seeds the record; for example, with only logs 2 and 4 present,
        // log 2 seeds it and log 4 is merged in. If all four are null, the result is null.
        DailyLogRecords dailyLogRecords = null;

        if (activityLog1!=null)
            dailyLogRecords = combineLogRecord(null, activityLog1);
        if (activityLog2!=null)
            dailyLogRecords = combineLogRecord(dailyLogRecords, activityLog2);
        if (activityLog3!=null)
            dailyLogRecords = combineLogRecord(dailyLogRecords, activityLog3);
        if (activityLog4!=null)
            dailyLogRecords = combineLogRecord(dailyLogRecords, activityLog4);

        // Return final day log record
        return dailyLogRecords;
    }

    // Combine Day Log Records with activity log record, keeping the larger value of each field.
    public static DailyLogRecords combineLogRecord(DailyLogRecords destinationDailyLogRecord, BleEpgDailyLogData activityLog)
    {
        // A new object is always returned when merging, so the destination record passed in is
        // never modified.
        DailyLogRecords tempDailyLogRecord = new DailyLogRecords();

        // Nothing to combine without an activity log
        if(activityLog == null){
            // With no log, the destination is returned unchanged, which may be null.
            return destinationDailyLogRecord;
        }

        if (destinationDailyLogRecord == null){

            tempDailyLogRecord.stepCount = activityLog.stepCount;
            tempDailyLogRecord.gaitModeTime= activityLog.gaitModeTime;
            tempDailyLogRecord.walkingTime = activityLog.walkingTime;
            tempDailyLogRecord.pace = activityLog.pace;
            tempDailyLogRecord.distance = 0d;
            // The log's timestamp is cut to the start of its day and the key is computed from
            // that, so logs taken at different times on one day share one row.
            tempDailyLogRecord.date = activityLog.logDate.getTime();
            // Formatting current date to start of day for generic use
            tempDailyLogRecord.date =AppUtil.startOfDay(tempDailyLogRecord.date);
            tempDailyLogRecord.daysSince2000 = AppUtil.getDaysSince2000(tempDailyLogRecord.date);

            tempDailyLogRecord.swingToStanceRatio = activityLog.swingToStanceRatio;
            return tempDailyLogRecord;
        } else {
            // Each field keeps the larger value: stepCount 120 in the destination and 90 in the
            // log gives 120.
            if (activityLog.stepCount > destinationDailyLogRecord.stepCount)
            {
                tempDailyLogRecord.stepCount = activityLog.stepCount;
            } else {
                tempDailyLogRecord.stepCount = destinationDailyLogRecord.stepCount;
            }

            if (activityLog.gaitModeTime > destinationDailyLogRecord.gaitModeTime)
            {
                tempDailyLogRecord.gaitModeTime= activityLog.gaitModeTime;
            } else {
                tempDailyLogRecord.gaitModeTime= destinationDailyLogRecord.gaitModeTime;
            }

            if (activityLog.walkingTime > destinationDailyLogRecord.walkingTime)
            {
                tempDailyLogRecord.walkingTime= activityLog.walkingTime;
            } else {
                tempDailyLogRecord.walkingTime = destinationDailyLogRecord.walkingTime;
            }

            if (activityLog.pace > destinationDailyLogRecord.pace)
            {
                tempDailyLogRecord.pace = activityLog.pace;
            } else {
                tempDailyLogRecord.pace = destinationDailyLogRecord.pace;
            }

            if (activityLog.swingToStanceRatio > destinationDailyLogRecord.swingToStanceRatio)
            {
                tempDailyLogRecord.swingToStanceRatio = activityLog.swingToStanceRatio;
            } else {
                tempDailyLogRecord.swingToStanceRatio = destinationDailyLogRecord.swingToStanceRatio;
            }

            // Distance, date and day key always come from the destination. A seeded record starts
            // with distance 0, so merging never changes distance.
            tempDailyLogRecord.distance = destinationDailyLogRecord.distance;
            tempDailyLogRecord.date= destinationDailyLogRecord.date;
            tempDailyLogRecord.daysSince2000 = destinationDailyLogRecord.daysSince2000;
        }
        return tempDailyLogRecord;
    }

    public static void closeDB()
    {
        // Closes only the readable handle returned by the helper; insertOrUpdateRecord calls this
        // after its write.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

}
