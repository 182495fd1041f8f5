/*
 * Keeps one row per recorded day in every_day, with a text date for matching and a long time for
 * range queries. createInstance must run once with a Context before the static handles or
 * getInstance are usable, and it opens the database at once, so onCreate or onUpgrade runs inside
 * that call. Each query method reads its rows, closes the cursor and calls closeDB, then reshapes
 * the rows against the caller's date list. The result has one entry per requested date, in that
 * list's order, whether or not a row exists.
 */
package telverio.com.telverio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import telverio.com.telverio.model.StepCount;

import java.util.ArrayList;

/**
 * Single shared SQLite helper for the "Telverio" database. It reads and writes the every_day table
 * and forwards create and upgrade calls to tables registered through addTable.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Telverio";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * next open call onUpgrade, which only reaches the registered tables, not every_day.
     */
    private static final int DATABASE_VERSION = 1;
    private static DatabaseHelper mInstance = null;
    /**
     * Static and shared by every instance; onCreate only reaches tables added before the database
     * file is first created, and createInstance triggers that creation.
     */
    private static ArrayList<ISQLiteMappDatabse> dbArray = new ArrayList<>();

    //Table names
    private static final String TABLE_EVERY_DAY = "every_day";

    //Column names
    private static final String KEY_ID = "_id";
    private static final String KEY_DATE = "date";
    private static final String KEY_STEP_COUNT = "step_count";
    /**
     * time is only used by the range filters in getEveryDay and getYearlyStepCount, while date is
     * what rows are matched on; neither query copies time into its results.
     */
    private static final String KEY_TIME = "time";

    // Table Create Statements for every_day

    private static final String CREATE_TABLE_EVERY_DAY = "CREATE TABLE " + TABLE_EVERY_DAY + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE
            + " TEXT," + KEY_TIME + " Long,"
            + KEY_STEP_COUNT + " Long " + ")";

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A second call keeps the first instance and ignores the new Context; getWritableDatabase
     * forces the file to open now rather than on first query.
     */
    public static DatabaseHelper createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        mInstance.getWritableDatabase();

        return mInstance;
    }

    /**
     * Returns null until createInstance has run, and the static handle getters below then fail.
     */
    public static DatabaseHelper getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_EVERY_DAY);
        // every_day is created first, then registered tables in the order addTable received them.
        for (int i = 0; i < dbArray.size(); i++) {
            dbArray.get(i).onCreate(sqLiteDatabase, this);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // every_day itself is left unchanged on upgrade; only registered tables get the version
        // numbers.
        for (int j = 0; j < dbArray.size(); j++) {
            dbArray.get(j).onUpgrade(sqLiteDatabase, this, oldVersion, newVersion);
        }
    }

    public static void addTable(ISQLiteMappDatabse db) {
        if (dbArray == null) {
            dbArray = new ArrayList<>();
        }

        dbArray.add(db);
    }

    public static SQLiteDatabase getReadDatabaseHandle() {
        return mInstance.getReadableDatabase();
    }

    public static SQLiteDatabase getWriteDatabaseHandle() {
        return mInstance.getWritableDatabase();
    }

    /**
     * Each call adds a new row with an SQLite-assigned _id, even if a row with the same date
     * exists; checkCurrentDayStepCount gives the _id that updateEveryDay needs instead.
     */
    public void insertEveryDay(StepCount stepCount) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, stepCount.getDate());
        values.put(KEY_STEP_COUNT, stepCount.getStepCount());
        values.put(KEY_TIME, stepCount.getTime());
        // Inserting Row
        db.insert(TABLE_EVERY_DAY, null, values);
    }

    /**
     * Overwrites date, step count and time of the row whose _id equals id; if no row has that id,
     * nothing changes.
     */
    public void updateEveryDay(StepCount stepCount, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DATE, stepCount.getDate());
        values.put(KEY_STEP_COUNT, stepCount.getStepCount());
        values.put(KEY_TIME, stepCount.getTime());

        // Updating Row
        db.update(TABLE_EVERY_DAY, values, KEY_ID +"='"+id+"'",null);
    }

    /**
     * Both bounds are exclusive. Each datelist entry yields exactly one StepCount: the last row
     * whose date equals it ignoring case, or 0 steps if none. For example, datelist [a, b] with
     * stored rows a=500 and a=700 gives [a:700, b:0].
     */
    public ArrayList<StepCount> getEveryDay(long startTime, long endTime, ArrayList<String> datelist) {
        ArrayList<StepCount> everyDayList = new ArrayList<StepCount>();
        String selectQuery = "SELECT  * FROM "
                + TABLE_EVERY_DAY + " WHERE "
                + KEY_TIME + " > " + startTime + " AND "
                + KEY_TIME + " < " + endTime;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                StepCount everyDay = new StepCount();
                everyDay.setDate(c.getString(c.getColumnIndex(KEY_DATE)));
                everyDay.setStepCount(c.getInt(c.getColumnIndex(KEY_STEP_COUNT)));

                // adding to set list
                everyDayList.add(everyDay);
            } while (c.moveToNext());
        }
        c.close();
        closeDB();

        ArrayList<StepCount> weeklyDataList=new ArrayList<>();
        // Output length and order come from datelist, not from the query, so rows outside it are
        // dropped.
        for (int j = 0; j < datelist.size(); j++) {
            boolean checkValue=false;
            StepCount everyDay = new StepCount();
            for (int i = 0; i < everyDayList.size(); i++) {
                if(datelist.get(j).equalsIgnoreCase(everyDayList.get(i).getDate())){
                    everyDay.setDate(datelist.get(j));
                    everyDay.setStepCount(everyDayList.get(i).getStepCount());
                    checkValue=true;
                }
            }
            if(!checkValue){
                everyDay.setDate(datelist.get(j));
                everyDay.setStepCount(0);
            }
            weeklyDataList.add(everyDay);
        }
        return weeklyDataList;
    }

    /**
     * Same range query, but each datelist entry collects the sum of all rows whose date contains
     * it as a substring, so a partial date string groups many days: rows of 300 and 200 steps that
     * both contain the entry give 500, and no match gives 0.
     */
    public ArrayList<StepCount> getYearlyStepCount(long startTime, long endTime, ArrayList<String> datelist) {
        ArrayList<StepCount> everyDayList = new ArrayList<StepCount>();
        String selectQuery = "SELECT  * FROM "
                + TABLE_EVERY_DAY + " WHERE "
                + KEY_TIME + " > " + startTime + " AND "
                + KEY_TIME + " < " + endTime;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                StepCount everyDay = new StepCount();
                everyDay.setDate(c.getString(c.getColumnIndex(KEY_DATE)));
                everyDay.setStepCount(c.getInt(c.getColumnIndex(KEY_STEP_COUNT)));

                // adding to set list
                everyDayList.add(everyDay);
            } while (c.moveToNext());
        }
        c.close();
        closeDB();

        ArrayList<StepCount> yearlyDataList=new ArrayList<>();
        for (int j = 0; j < datelist.size(); j++) {
            // Summed as a float and stored through setStepCount, so large totals lose whole-step
            // precision.
            float totalStep=0;
            StepCount everyDay = new StepCount();
            for (int i = 0; i < everyDayList.size(); i++) {
                if(everyDayList.get(i).getDate().contains(datelist.get(j))){
                    totalStep= totalStep + everyDayList.get(i).getStepCount();
                }
            }
            everyDay.setDate(datelist.get(j));
            everyDay.setStepCount(totalStep);
            yearlyDataList.add(everyDay);
        }
        return yearlyDataList;
    }

    /**
     * Returns the _id of the last row whose date equals currentDate, or -1 when none matches; the
     * date is bound as a query argument.
     */
    public int checkCurrentDayStepCount(String currentDate) {
        int idOfCurrentDate = -1;
        String selectQuery = "SELECT  * FROM "
                + TABLE_EVERY_DAY + " WHERE "
                + KEY_DATE + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(currentDate)});
        // looping through all matching rows; the last one wins
        if (c.moveToFirst()) {
            do {
                idOfCurrentDate=c.getInt(c.getColumnIndex(KEY_ID));
            } while (c.moveToNext());
        }
        c.close();
        closeDB();

        return idOfCurrentDate;
    }

    /**
     * Returns the step count of the last matching row, or 0 when the date has no row.
     */
    public int getStepCountOfCurrentDay(String currentDate) {
        int stepCountOfCurrentDate = 0;
        String selectQuery = "SELECT  * FROM "
                + TABLE_EVERY_DAY + " WHERE "
                + KEY_DATE + " = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(currentDate)});
        // looping through all matching rows; the last one wins
        if (c.moveToFirst()) {
            do {
                stepCountOfCurrentDate = c.getInt(c.getColumnIndex(KEY_STEP_COUNT));
            } while (c.moveToNext());
        }
        c.close();
        closeDB();

        return stepCountOfCurrentDate;
    }



    /**
     * getReadableDatabase returns the cached open handle, so this closes the shared connection;
     * the next get...Database call on this helper reopens it.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }
}
