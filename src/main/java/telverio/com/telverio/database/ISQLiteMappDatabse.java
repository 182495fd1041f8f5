/*
 * Contract for extra tables that DatabaseHelper calls from its own onCreate and onUpgrade, passing
 * itself along.
 */
package telverio.com.telverio.database;

import android.database.sqlite.SQLiteDatabase;

public interface ISQLiteMappDatabse {

    SQLiteDatabase sqlDb = null;

    void setupDB();

    void init();

    void onCreate(SQLiteDatabase sqLiteDatabase, DatabaseHelper dbCurrent);

    void onUpgrade(SQLiteDatabase sqLiteDatabase, DatabaseHelper dbCurrent, int oldVersion, int newVersion);

}
