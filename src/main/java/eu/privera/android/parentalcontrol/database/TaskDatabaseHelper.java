package eu.privera.android.parentalcontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database with the tables TimeEvents (time periods of the scheduler, see
 * TimeEventManager) and Diary (usage per day, see DiaryStore)
 */
public class TaskDatabaseHelper extends SQLiteOpenHelper {
    /**
     * A new name opens a new, empty database file. Rows in the old file are not read again.
     */
    private static final String DATABASE_NAME = "tasks.db";
    /**
     * Installs that already have the file pass through onUpgrade, not onCreate, when this rises.
     * onUpgrade changes nothing there.
     */
    private static final int DATABASE_VERSION = 1;

    public TaskDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This runs only when the database file does not exist yet, so existing installs never get
     * these statements again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns as TimeEventManager.toContentValues writes them; day is 0 (daily) or 1-7, and
        // start_id/end_id are the request codes of the ON/OFF alarms.
        db.execSQL("CREATE TABLE TimeEvents ("
                + "uuid TEXT, "
                + "day INTEGER, "
                + "start_hour INTEGER, "
                + "start_minute INTEGER, "
                + "end_hour INTEGER, "
                + "end_minute INTEGER, "
                + "start_id INTEGER, "
                + "end_id INTEGER)");

        // Columns as DiaryStore.toContentValues writes them; day is the key yyyy_MM_dd and
        // last_update is in epoch milliseconds.
        db.execSQL("CREATE TABLE Diary ("
                + "day TEXT, "
                + "last_update INTEGER, "
                + "duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists
    }
}
