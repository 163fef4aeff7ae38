package eu.privera.android.parentalcontrol.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import eu.privera.android.parentalcontrol.Parent.DiaryEntry;

import org.joda.time.DateTime;

/**
 * Cursor over the Diary table that reads the current row as a DiaryEntry
 */
public class DiaryCursor extends CursorWrapper {

    public DiaryCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * The time zone is not stored in the table, so the entry has a null time zone.
     *
     * @return DiaryEntry of the current row
     */
    public DiaryEntry getDiaryEntry() {
        // The query must select day, last_update and duration. A column it lacks gives
        // getColumnIndex -1.
        String day = getString(getColumnIndex("day"));
        long lastUpdate = getLong(getColumnIndex("last_update"));
        long duration = getLong(getColumnIndex("duration"));

        // last_update holds epoch milliseconds. DateTime(long) reads them in the default zone,
        // e.g. 0 becomes midnight 1970-01-01 UTC shown in local time.
        return new DiaryEntry(day, new DateTime(lastUpdate), duration, null);
    }
}
