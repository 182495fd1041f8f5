/*
 * Keeps one row of binary EPG parameter blocks per position in the epg_params table, keyed by the
 * position's enum ordinal. fetchRecord returns the stored row for a position, or null when none
 * exists, and the caller then falls back to defaults. insertOrUpdateRecord writes all six blocks
 * as an upsert for a position. Both methods use the shared static helper set by onCreate,
 * onUpgrade or setupDB, and both close the database before returning.
 */
package telverio.com.telverio.model.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.database.ISQLiteMappDatabse;

public class EPGParams implements ISQLiteMappDatabse {

    private static EPGParams instance;

    // Table Name
    private static final String TABLE_NAME = "epg_params";

    // Table columns
    private static final String KEY_ID = "epg_position";
    private static final String GAIT_AMPLITUDES = "gait_amplitude";
    private static final String TRAIN_AMPLITUDES = "train_amplitude";
    private static final String EPG_CONFIG = "epg_config";
    private static final String EPG_TIMING = "epg_timing";
    private static final String TRAIN_SETTINGS = "train_settings";
    private static final String STIM_FEEDBACK = "stim_feedback";

    // Database creation syntax
    private static final String CREATE_TABLE_STR = "CREATE TABLE "
            + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + GAIT_AMPLITUDES + " BLOB,"
            + TRAIN_AMPLITUDES + " BLOB,"
            + EPG_CONFIG + " BLOB, "
            + EPG_TIMING + " BLOB, "
            + TRAIN_SETTINGS + " BLOB, "
            + STIM_FEEDBACK + " BLOB)";

    private static DatabaseHelper mDbHelper;

    /**
     * The six arrays are written and read as BLOB columns; fetched values are stored as returned
     * by the cursor.
     */
    public int epgPosition;
    public byte[] gaitAmplitudes;
    public byte[] trainingAmplitudes;
    public byte[] epgConfig;
    public byte[] epgTiming;
    public byte[] trainingSettings;
    public byte[] stimFeedback;

    public static EPGParams getInstance() {
        if (instance == null) {
            instance = new EPGParams();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, DatabaseHelper dbHelper) {
        mDbHelper = dbHelper;
        // creating epg_params table
        db.execSQL(CREATE_TABLE_STR);
        Log.d("Database", "EPG Params onCreate called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, DatabaseHelper databaseHelper, int oldVersion, int newVersion) {
        mDbHelper = databaseHelper;
        Log.d("Database", "EPG Params onUpgrade called");
    }

    @Override
    public void init() {
        DatabaseHelper.addTable(this);
    }

    @Override
    public void setupDB() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    // fecthing EPG Params record from epg_position.
    public static EPGParams fetchRecord(int epgPosition)
    {
        // The position is the primary key, so at most one row can match.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + epgPosition ;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        EPGParams epgParamsGetterSetter = null;
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through matching rows, the last one is kept
        if (c.moveToFirst()) {
            // If several rows did match, each pass replaces the object and the last row would win.
            do {
                epgParamsGetterSetter = new EPGParams();
                epgParamsGetterSetter.epgPosition = c.getInt(c.getColumnIndex(KEY_ID));
                epgParamsGetterSetter.gaitAmplitudes = c.getBlob(c.getColumnIndex(GAIT_AMPLITUDES));
                epgParamsGetterSetter.trainingAmplitudes = c.getBlob(c.getColumnIndex(TRAIN_AMPLITUDES));
                epgParamsGetterSetter.epgConfig = c.getBlob(c.getColumnIndex(EPG_CONFIG));
                epgParamsGetterSetter.epgTiming = c.getBlob(c.getColumnIndex(EPG_TIMING));
                epgParamsGetterSetter.trainingSettings = c.getBlob(c.getColumnIndex(TRAIN_SETTINGS));
                epgParamsGetterSetter.stimFeedback = c.getBlob(c.getColumnIndex(STIM_FEEDBACK));
            } while (c.moveToNext());
        }
        c.close();
        closeDB();
        // A null result is logged and returned, and loadOneEPGParams then applies default
        // parameters.
        if (epgParamsGetterSetter == null)
        {
            Log.d("BLE", "EPG Params record is null for postion " + epgPosition);
        }
        return epgParamsGetterSetter;
    }

    // Insert EPG Params record if already not exist, otherwise update the existing record.
    public static boolean insertOrUpdateRecord(EPGParams epgParamsGetterSetter, int epgPosition)
    {
        String previousEPGParamsFetchQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + epgPosition;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(previousEPGParamsFetchQuery, null);
        // The existence check below decides between update and insert, as in the other tables.
        SQLiteDatabase dbWriteable = mDbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(GAIT_AMPLITUDES, epgParamsGetterSetter.gaitAmplitudes);
        initialValues.put(TRAIN_AMPLITUDES, epgParamsGetterSetter.trainingAmplitudes);
        initialValues.put(EPG_CONFIG, epgParamsGetterSetter.epgConfig);
        initialValues.put(EPG_TIMING, epgParamsGetterSetter.epgTiming);
        initialValues.put(TRAIN_SETTINGS, epgParamsGetterSetter.trainingSettings);
        initialValues.put(STIM_FEEDBACK, epgParamsGetterSetter.stimFeedback);

        long result = -1;

        // An update rewrites all six blobs but never the key, so the row stays at the same
        // position.
        if(c.getCount() > 0){
            result = dbWriteable.update(TABLE_NAME, initialValues, KEY_ID + " = " + epgPosition, null);
        } else {
            initialValues.put(KEY_ID, epgPosition);
            result = dbWriteable.insert(TABLE_NAME, null, initialValues);
        }

        c.close();
        closeDB();
        // true only means that no error was reported, since an update affecting zero rows also
        // returns 0.
        return result >= 0;
    }

    // Close Database
    public static void closeDB()
    {
        // Closes only the readable handle from the helper, after each fetch or upsert.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
