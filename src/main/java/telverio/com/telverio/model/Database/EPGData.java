/*
 * Keeps per-day, per-position stimulation figures (amplitude, resistance and training time) in the
 * epg_data table, keyed by day number and position together. getEPGDataRecord turns an activity
 * log into a record for one position, and insertOrUpdateRecord stores it as an upsert. The upsert
 * uses database handles that the caller supplies, so several records can share the same pair of
 * handles, and closing them is left to closeDB. fetchAllRecords reads every row sorted by day and
 * closes the database itself. The static methods share one helper that onCreate, onUpgrade or
 * setupDB must have set.
 */
package telverio.com.telverio.model.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.database.ISQLiteMappDatabse;
import telverio.com.telverio.model.BleEpgDailyLogData;
import telverio.com.telverio.model.Enums;
import telverio.com.telverio.utill.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EPGData implements ISQLiteMappDatabse {

    private static final String TAG = "EPGData";
    private static EPGData instance;

    //region Table Models
    public Date date;
    /**
     * Holds the EpgPositionType ordinal, the same key EPGParams uses.
     */
    public int epgPosition;
    public int daysSince2000;
    public int currentAmplitude;
    public int resistance;
    public int trainingModeTime;
    //endregion


    // Table Name
    private static final String TABLE_NAME = "epg_data";


    // Table columns
    private static final String KEY_ID = "num_days";
    private static final String EPG_POSITION = "epg_position";
    private static final String AMPLITUDE = "amplitude";
    private static final String TRAINING_TIME = "training_time";
    private static final String RESISTANCE = "resistance";


    // Database creation syntax
    private static final String CREATE_TABLE_STR = "CREATE TABLE "
            + TABLE_NAME + " ("
            + KEY_ID + " INTEGER,"
            + EPG_POSITION + " INTEGER,"
            + AMPLITUDE + " INTEGER,"
            + RESISTANCE + " INTEGER, "
            + TRAINING_TIME + " INTEGER, "
            + "PRIMARY KEY (" + KEY_ID + ", " + EPG_POSITION + "))";

    /**
     * Shared by all static methods; set by whichever of onCreate, onUpgrade or setupDB ran last.
     */
    private static DatabaseHelper mDbHelper;

    public static EPGData getInstance() {
        if (instance == null) {
            instance = new EPGData();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, DatabaseHelper dbHelper) {
        mDbHelper = dbHelper;
        // creating epg_data table
        db.execSQL(CREATE_TABLE_STR);
        Log.d("Database", "EPG Data onCreate called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, DatabaseHelper databaseHelper, int oldVersion, int newVersion) {
        mDbHelper = databaseHelper;
        Log.d("Database", "EPG Data onUpgrade called");
    }

    @Override
    public void init() {
        DatabaseHelper.addTable(this);
    }

    @Override
    public void setupDB() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    // Return all records available in database.
    public static ArrayList<EPGData> fetchAllRecords()
    {
        ArrayList<EPGData> list = new ArrayList<EPGData>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                EPGData epgData = new EPGData();
                // With the composite key, one day can yield up to one row per position, and all of
                // them are returned.
                epgData.daysSince2000 = c.getInt(c.getColumnIndex(KEY_ID));
                epgData.epgPosition = c.getInt(c.getColumnIndex(EPG_POSITION));
                epgData.currentAmplitude = c.getInt(c.getColumnIndex(AMPLITUDE));
                epgData.resistance = c.getInt(c.getColumnIndex(RESISTANCE));
                epgData.trainingModeTime = c.getInt(c.getColumnIndex(TRAINING_TIME));
                epgData.date = AppUtil.getDateFromDaysSince2000(epgData.daysSince2000);

                // adding to records list
                list.add(epgData);
            } while (c.moveToNext());
        }
        c.close();
        closeDB();

        // Sort all Available records for correct order
        if(list.size()>0)
            getInstance().sortArray(list);

        return list;
    }

    // Sort array by daysSince2000.
    public void sortArray(ArrayList<EPGData> epgDatas)
    {
        Collections.sort(epgDatas, new EPGDataComparator());
    }

    public class EPGDataComparator implements Comparator<EPGData>
    {
        @Override
        public int compare(EPGData lhs, EPGData rhs) {
            return Integer.valueOf(lhs.daysSince2000).compareTo(rhs.daysSince2000);
        }
    }

    /**
     * Returns null instead of throwing when opening fails, so callers must check the result before
     * passing it to insertOrUpdateRecord.
     */
    public static SQLiteDatabase getReadableDatabase(){
        try{
            return mDbHelper.getReadableDatabase();
        }catch(Exception e){
            Log.d(TAG, "getReadableDatabase : " + e.toString());
            return null;
        }

    }

    public static SQLiteDatabase getWriteableDatabase(){
        try{
            return mDbHelper.getWritableDatabase();
        }catch(Exception e){
            Log.d(TAG, "getReadableDatabase : " + e.toString());
            return null;
        }
    }

    // Insert EPGData in Database if EPG Data(num_days)  not alrady available, else update the EPGData for that previous date.
    public static boolean insertOrUpdateRecord(EPGData epgData, SQLiteDatabase readableDatabase, SQLiteDatabase writeableDatabase)
    {
        // If EPG Data(num_days, epg_position) is already available in database, overwrite Training_time, resistance, amplitude with current values.
        String previousEPGDataRecordFetchQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + epgData.daysSince2000 + " AND " + EPG_POSITION + " = " + epgData.epgPosition ;

        // Both handles come from the caller, and this method closes only its cursor, never the
        // databases.
        SQLiteDatabase db = readableDatabase;
        SQLiteDatabase dbWriteable = writeableDatabase;
        Cursor c;

        c = db.rawQuery(previousEPGDataRecordFetchQuery, null);
        ContentValues initialValues = new ContentValues();
        initialValues.put(AMPLITUDE, epgData.currentAmplitude);
        initialValues.put(RESISTANCE, epgData.resistance);
        initialValues.put(TRAINING_TIME, epgData.trainingModeTime);

        long recordCount = 0;

        try
        {
            // If the count cannot be read, the row is treated as missing and an insert is
            // attempted.
            recordCount = c.getCount();
        }catch(Exception e){
            recordCount = 0;
        }
        // The cursor is closed before the write, since only the count was needed.
        c.close();

        long result = -1;

        if(recordCount > 0){
            // Matches on both key columns so that only this day and position is overwritten.
            result = dbWriteable.update(TABLE_NAME, initialValues, KEY_ID + " = " + epgData.daysSince2000 + " AND " + EPG_POSITION + " = " + epgData.epgPosition, null);
        } else {
            initialValues.put(KEY_ID, epgData.daysSince2000);
            initialValues.put(EPG_POSITION, epgData.epgPosition);
            result = dbWriteable.insert(TABLE_NAME, null, initialValues);
        }

        // update returns a row count and insert returns a row ID or -1, so true only means that no
        // error was reported.
        return result >= 0;
    }

    // Build an EPGData record for the given position from an activity log.
    public static EPGData getEPGDataRecord(BleEpgDailyLogData activityLog, Enums.EpgPositionType epgPositionType)
    {
        EPGData tempEpgData = new EPGData();

        // Unlike DailyLogRecords, the date is not moved to the start of day. The key comes
        // straight from the log's own daysSince2000 field, not from this date.
        tempEpgData.date = activityLog.logDate.getTime();

        tempEpgData.daysSince2000 = activityLog.daysSince2000;
        tempEpgData.epgPosition = epgPositionType.ordinal();
        tempEpgData.trainingModeTime = activityLog.trainingModeTime;
        // Resistance is filled from the log's remainingCount field.
        tempEpgData.resistance = activityLog.remainingCount;
        tempEpgData.currentAmplitude = activityLog.currentAmplitude;
        return tempEpgData;
    }

    // Close database
    public static void closeDB()
    {
        // Closes both the readable and the writable handles, for use after a batch of
        // insertOrUpdateRecord calls.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }

        db = mDbHelper.getWritableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

}
