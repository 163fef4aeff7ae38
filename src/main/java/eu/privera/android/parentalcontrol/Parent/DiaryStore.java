/*
 * Reads and writes the Diary table through a writable database opened once in the constructor.
 * toContentValues turns a DiaryEntry into a row, queryDiary wraps query results in a DiaryCursor,
 * and the read methods build DiaryEntry objects from that cursor, closing it before they return.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.privera.android.parentalcontrol.database.DiaryCursor;
import eu.privera.android.parentalcontrol.database.TaskDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class DiaryStore {
    private SQLiteDatabase database;

    public DiaryStore(Context context) {
        // The application context is passed to the helper in place of the caller's context.
        context = context.getApplicationContext();
        TaskDatabaseHelper helper = new TaskDatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * The time zone is not stored; only day, update time as epoch millis and duration are written.
     */
    public static ContentValues toContentValues(DiaryEntry diaryEntry) {
        ContentValues values = new ContentValues();
        values.put("day", diaryEntry.getDay());
        // getLastUpdate must not be null, or getMillis throws.
        values.put("last_update", diaryEntry.getLastUpdate().getMillis());
        values.put("duration", diaryEntry.getDuration());
        return values;
    }


    /**
     * Query rows from Diary
     *
     * @param whereClause   Table constraints
     * @param whereArgs     Value for the whereClause string
     * @return              the cursor
     */
    private DiaryCursor queryDiary(String whereClause, String[] whereArgs) {
        Cursor cursor = database.query(
                "Diary",
                null, // Columns - null selects all columns
                whereClause,
                whereArgs,
                null, // groupBy
                null, // having
                null  // orderBy
        );
        return new DiaryCursor(cursor);
    }



    /**
     * Returns -1 when no row has this day; if several rows match, it uses the first one that the
     * unordered query returns.
     */
    public long getDurationForDay(String day) {
        DiaryCursor cursor = queryDiary("day=?", new String[]{day});

        if (cursor.getCount() == 0) {
            cursor.close();
            return -1;
        } else {
            cursor.moveToFirst();
            DiaryEntry entry = cursor.getDiaryEntry();
            cursor.close();
            return entry.getDuration();
        }
    }


    /**
     * Starts from the first entry, not from 0, so an empty list gives 0. Durations 30, 90 and 45
     * give 90.
     */
    public long maxDuration(List<DiaryEntry> entries) {
        List<DiaryEntry> diaryList = entries;
        int i;
        long maxDuration=0;

        if(diaryList.size()>0) {
            maxDuration=diaryList.get(0).getDuration();
            for (i = 1; i < diaryList.size(); i++) {
                if (diaryList.get(i).getDuration() > maxDuration)
                    maxDuration=diaryList.get(i).getDuration();
            }
        }
        return maxDuration;
    }


    public List<DiaryEntry> getAllEntries()
    {
        List<DiaryEntry> entryList;
        DiaryCursor diaryCursor;

        entryList = new ArrayList<>();
        diaryCursor = queryDiary(null,null);

        // A new cursor sits before the first row, so this step reaches row one; on an empty table
        // it lands after the last row and the loop adds nothing.
        diaryCursor.moveToNext();
        while(!diaryCursor.isAfterLast()){
            DiaryEntry entry = diaryCursor.getDiaryEntry();
            entryList.add(entry);
            diaryCursor.moveToNext();
        }
        diaryCursor.close();
        return entryList;
    }


}
