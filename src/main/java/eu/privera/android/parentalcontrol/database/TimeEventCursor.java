package eu.privera.android.parentalcontrol.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;

import java.util.UUID;

/**
 * Cursor over the TimeEvents table that reads the current row as a TimeEvent
 */
public class TimeEventCursor extends CursorWrapper {

    public TimeEventCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * @return TimeEvent of the current row, with its stored uuid and alarm ids
     */
    public TimeEvent getTimeEvent() {
        // The uuid column must hold a canonical UUID string. UUID.fromString throws on null or on
        // any other text, so one bad row stops the read.
        String uuid = getString(getColumnIndex("uuid"));
        int day = getInt(getColumnIndex("day"));
        int startHour = getInt(getColumnIndex("start_hour"));
        int startMinute = getInt(getColumnIndex("start_minute"));
        int endHour = getInt(getColumnIndex("end_hour"));
        int endMinute = getInt(getColumnIndex("end_minute"));
        // The ids are read back, never made anew, so the request codes the ON/OFF alarms were set
        // with stay reachable for cancelling them.
        int startId = getInt(getColumnIndex("start_id"));
        int endId = getInt(getColumnIndex("end_id"));

        return new TimeEvent(UUID.fromString(uuid), day, startHour, startMinute, endHour, endMinute, startId, endId);
    }
}
