/*
 * Keeps the user's settings in a SQLite table and mirrors them in public static fields that other
 * code reads and writes directly. initSystemSettings copies the stored row into those fields or,
 * when the table is empty, fills them with defaults and saves them through UpdateRecord.
 * UpdateRecord writes every static field into one set of values and either updates all rows or
 * inserts the first one. The static mDbHelper is shared by all methods and must be set by
 * initSystemSettings, setupDB, onCreate or onUpgrade before UpdateRecord or closeDB run.
 */
package telverio.com.telverio.model.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import telverio.com.telverio.constants.StepCountLogic;
import telverio.com.telverio.database.DatabaseHelper;
import telverio.com.telverio.database.ISQLiteMappDatabse;
import telverio.com.telverio.utill.AppUtil;

import java.util.Date;

/**
 * Single-row table holding the user's settings; the values are kept in static fields.
 */
public class SystemSettings implements ISQLiteMappDatabse
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SystemSettings instance;
    private static final String TABLE_NAME = "system_settings";
    private static final String DAILY_GOAL = "daily_goal";
    private static final String FIRST_DAY_OF_WEEK = "first_day";
    private static final String USE_METRIC = "use_metric";
    private static final String HEIGHT = "height";
    private static final String WEIGHT = "weight";
    private static final String STEP_LENGTH = "step_length";
    /**
     * Stored as the integer held in lastIndexDaysSince2000, not as the Date in lastIndexDate.
     */
    private static final String LAST_INDEX_DATE = "last_index_date";
    private static final String GENDER = "gender";

    private static final String CREATE_TABLE_STR = "CREATE TABLE " + TABLE_NAME + " ("

    + DAILY_GOAL + " INTEGER, " + FIRST_DAY_OF_WEEK + " INTEGER, " + HEIGHT + " INTEGER, " + LAST_INDEX_DATE + " INTEGER, "
            + STEP_LENGTH + " INTEGER, " + USE_METRIC + " REAL, " + WEIGHT + " INTEGER, " + GENDER + " INTEGER)";

    /**
     * Current settings for the whole app; changes stay in memory until UpdateRecord saves them.
     */
    public static int dailyGoal;
    public static int firstDayOfWeek;
    public static int useMetric;
    public static int height;
    public static int weight;
    public static int stepLength;
    /**
     * lastIndexDaysSince2000 and lastIndexDate hold the same value in two forms, but only the
     * integer is saved, so code that changes lastIndexDate must also update the integer before
     * UpdateRecord.
     */
    public static int lastIndexDaysSince2000;
    public static Date lastIndexDate;
    public static int gender;

    private static DatabaseHelper mDbHelper;

    public SystemSettings() {
    }

    public static SystemSettings getInstance()
    {
        if (instance == null)
        {
            instance = new SystemSettings();
        }
        return instance;
    }

    @Override
    public void init()
    {
        // Registers this object with DatabaseHelper so its onCreate and onUpgrade hooks are
        // called.
        DatabaseHelper.addTable(SystemSettings.this);
    }

    @Override
    public void onCreate(SQLiteDatabase db, DatabaseHelper mDbHelper)
    {
        this.mDbHelper = mDbHelper;
        // The new table has no rows; the next initSystemSettings call sees a count of zero and
        // inserts the defaults.
        db.execSQL(CREATE_TABLE_STR);
        Log.d("Database", "SystemSettings onCreate called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, DatabaseHelper mDbHelper, int oldVersion, int newVersion)
    {
        // No schema change is made on upgrade; only the helper reference is captured.
        this.mDbHelper = mDbHelper;
        Log.d("Database", "SystemSettings onUpgrade called");
    }

    public void setupDB()
    {
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Must run before the static fields are read; until then they hold Java's zero and null
     * defaults.
     */
    public static void initSystemSettings()
    {
        mDbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db;
        SystemSettings tempSettings;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        db = mDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                do
                {
                    tempSettings = new SystemSettings();
                    // Columns are found by name, so their order in CREATE_TABLE_STR does not
                    // matter here.
                    lastIndexDaysSince2000 = c.getInt(c.getColumnIndex(LAST_INDEX_DATE));
                    dailyGoal = c.getInt(c.getColumnIndex(DAILY_GOAL));
                    firstDayOfWeek = c.getInt(c.getColumnIndex(FIRST_DAY_OF_WEEK));
                    gender = c.getInt(c.getColumnIndex(GENDER));
                    useMetric = c.getInt(c.getColumnIndex(USE_METRIC));
                    stepLength = c.getInt(c.getColumnIndex(STEP_LENGTH));
                    height = c.getInt(c.getColumnIndex(HEIGHT));
                    weight = c.getInt(c.getColumnIndex(WEIGHT));
                    // The Date is derived from the stored day count through AppUtil, so the two
                    // stay in step after loading.
                    lastIndexDate = AppUtil.getDateFromDaysSince2000(lastIndexDaysSince2000);
                    closeDB();

                } while (c.moveToNext());
            }
        }
        else
        {
            // getDefaultRecord works by setting the static fields, so its returned object is not
            // needed; UpdateRecord then inserts them because the table has no rows.
            getDefaultRecord();
            UpdateRecord();
            closeDB();
        }
        c.close();
    }

    public static SystemSettings getDefaultRecord()
    {
        SystemSettings tempSettings = new SystemSettings();
        height = StepCountLogic.defaultHeight;
        weight = 0;
        // The int cast truncates toward zero; for example, a product of 70.55 is stored as 70.
        stepLength = (int) (StepCountLogic.defaultHeight * StepCountLogic.heightStepCalibration);
        useMetric = 0;
        firstDayOfWeek = 0;
        dailyGoal = StepCountLogic.defaultGoalLimit;
        lastIndexDate = AppUtil.getDate2000();
        // The day count is computed from the Date just set, so both forms agree.
        lastIndexDaysSince2000 = AppUtil.getDaysSince2000(lastIndexDate);
        gender = 0;
        return tempSettings;
    }

    public static boolean UpdateRecord()
    {
        SQLiteDatabase db;
        long result = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        db = mDbHelper.getReadableDatabase();

        // The cursor is read only for its row count, which chooses between update and insert.
        Cursor c = db.rawQuery(selectQuery, null);

        db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DAILY_GOAL, dailyGoal);
        values.put(FIRST_DAY_OF_WEEK, firstDayOfWeek);
        values.put(GENDER, gender);
        values.put(HEIGHT, height);
        values.put(WEIGHT, weight);
        values.put(LAST_INDEX_DATE, lastIndexDaysSince2000);
        values.put(STEP_LENGTH, stepLength);
        values.put(USE_METRIC, useMetric);

        if (c.getCount() > 0)
        {
            // A null where clause updates every row; the result is the number of rows changed,
            // which is zero or more.
            result = db.update(TABLE_NAME, values, null, null);
        }
        else
        {
            // insert returns the new row id, or -1 on error, which the check below turns into
            // false.
            result = db.insert(TABLE_NAME, null, values);
        }
        c.close();
        closeDB();
        if (result >= 0)
        {
            return true;
        }
        else
        {

            return false;
        }
    }

 
    public static void closeDB()
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db != null && db.isOpen())
        {
            db.close();
        }
    }
}
