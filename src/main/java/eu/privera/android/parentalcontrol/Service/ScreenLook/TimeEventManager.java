package eu.privera.android.parentalcontrol.Service.ScreenLook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.database.TaskDatabaseHelper;
import eu.privera.android.parentalcontrol.database.TimeEventCursor;
import eu.privera.android.parentalcontrol.server.SettingsSender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles TaskTime database. For each time period it creates two distinct AM (on/off) with different PendingIntent
 */
public class TimeEventManager {
    //Database
    private SQLiteDatabase dbConnection;
    //Context
    private Context context;
    //Access static setting items
    private ParentalSettings settings;
    //TimeEvent scheduler
    private TimeEventScheduler scheduler;

    /**
     * Constructor, initialize database connection
     *
     * @param context
     */
    public TimeEventManager(Context context) {
        // The context is kept for alarms, string resources and SettingsSender.
        this.context = context;

        //Open db connection
        dbConnection = new TaskDatabaseHelper(this.context).getWritableDatabase();

        settings = ParentalSettings.getInstance(this.context);

        //Initialize scheduler
        this.scheduler = new TimeEventScheduler(this.context);
    }

    //Data related methods

    /**
     * Returns ContentValues, TimeEvent to use with database
     *
     * @param timeEvent
     * @return ContentValue
     */
    private static ContentValues toContentValues(TimeEvent timeEvent) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", timeEvent.getUuid().toString());
        contentValues.put("day", timeEvent.getDay());
        contentValues.put("start_hour", timeEvent.getStartHour());
        contentValues.put("start_minute", timeEvent.getStartMinute());
        contentValues.put("end_hour", timeEvent.getEndHour());
        contentValues.put("end_minute", timeEvent.getEndMinute());
        contentValues.put("start_id", timeEvent.getStartId());
        contentValues.put("end_id", timeEvent.getEndId());
        return contentValues;
    }

    /**
     * Queries all events
     *
     * @param whereClause
     * @param whereArgs
     * @param having      - having clause
     * @param orderBy
     * @return query result
     */
    private TimeEventCursor queryEvents(String whereClause, String[] whereArgs, String having, String orderBy) {
        Cursor cursor = dbConnection.query("TimeEvents",
                null,
                whereClause,
                whereArgs,
                null,
                having,
                orderBy);
        return new TimeEventCursor(cursor);
    }

    /**
     * Converts HH:MM to Date (milliseconds since start of day)
     *
     * @param hh
     * @param mm
     * @return Date
     */
    private Date toDate(int hh, int mm) {
        // Milliseconds since the epoch stand in for time of day. For example, 01:30 gives
        // 90*60*1000 = 5,400,000. The values are only compared with each other.
        return new Date((hh * 60 + mm) * 60 * 1000);
    }

    /**
     * @param timeEvents
     * @param startHH
     * @param startMM
     * @param endHH
     * @param endMM
     * @return true if start - end is free slot
     */
    private boolean isFreeSlot(List<TimeEvent> timeEvents, int startHH, int startMM, int endHH, int endMM) {
        // Slots that only touch, such as 10:00-11:00 and 11:00-12:00, count as free. Any overlap,
        // or an identical range, makes the slot not free.
        boolean result = true;
        Date startDate = this.toDate(startHH, startMM);
        Date endDate = this.toDate(endHH, endMM);

        for (TimeEvent timeEvent : timeEvents) {
            Date timeEventStartDate = this.toDate(timeEvent.getStartHour(), timeEvent.getStartMinute());
            Date timeEventEndDate = this.toDate(timeEvent.getEndHour(), timeEvent.getEndMinute());

            //Check overlap: each starts before the other ends (also when they share a start or an end)
            if (startDate.before(timeEventEndDate) && endDate.after(timeEventStartDate)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Clear current database
     */
    private void clearAll() {
        // Alarms are cancelled while the rows still exist, because cancelByUuid reads the ids
        // from the database.
        for (TimeEvent timeEvent : this.getAllEvents()) {
            this.scheduler.cancelByUuid(timeEvent.getUuid());
        }

        // "whereClause" is null, which deletes everything
        dbConnection.delete("TimeEvents", null, null);
    }

    /**
     * @return nextAlarmId
     */
    private int nextAlarmId() {
        // Returns the current counter, then advances the stored one, so each call gives a new id.
        int current = settings.getSchTimeAlarmId();
        //increase it
        settings.nextSchTimeAlarmId();
        return current;
    }

    //Public methods

    /**
     * Queries database and schedules AlarmManager
     *
     * @param day
     * @param startHH
     * @param startMM
     * @param endHH
     * @param endMM
     * @return result of operation, 0 if successful
     */
    public int addEvent(int day, int startHH, int startMM, int endHH, int endMM) {
        // Codes: 0 ok, 1 day out of range, 2 start equals end, 6 start after end, 3 overlap. The
        // checks run in that order, so the first one that fails decides the code.
        int result;
        //Check first parameter, should be between 0-7
        if ((day < 0) || (day > 7)) {
            //Wrong Day var
            result = 1;
        } else if (this.toDate(startHH, startMM).equals(this.toDate(endHH, endMM))) {
            //Error on equal start and end
            result = 2;
        } else if (this.toDate(startHH, startMM).after(this.toDate(endHH, endMM))) {
            //Error on start after end
            result = 6;
        } else if (!this.isFreeSlot(this.getEventsForDay(day, false), startHH, startMM, endHH, endMM)) {
            // Only slots with the same day value are checked, so a daily slot (day 0) is never
            // compared with a weekday slot.
            result = 3;
        } else {
            // Java evaluates arguments left to right, so the first nextAlarmId becomes the start
            // id and the second, newer one the end id.
            TimeEvent timeEvent = new TimeEvent(day, startHH, startMM, endHH, endMM, nextAlarmId(), nextAlarmId());
            ContentValues contentValues = toContentValues(timeEvent);
            // The row is stored before scheduling, so its ids can be found later to cancel the
            // alarms.
            dbConnection.insert("TimeEvents", null, contentValues);

            //Schedule alarmManager
            scheduler.scheduleEvent(day, timeEvent);

            result = 0;
        }

        // The server upload happens only after a successful insert.
        if (result == 0) {
            SettingsSender settingsSender = new SettingsSender(context);
            //Upload changed to active server
            settingsSender.sendSettings(true);
        }

        return result;
    }

    /**
     * Queries database and schedules AlarmManager
     *
     * @param uuid    - TimeEvent uuid
     * @param startHH
     * @param startMM
     * @param endHH
     * @param endMM
     * @return result of operation, 0 if successful
     */
    public int updateEvent(UUID uuid, int startHH, int startMM, int endHH, int endMM) {
        // Codes: 0 ok, 2 start equals end, 6 start after end, 3 overlap, 5 unknown uuid. The day
        // cannot change, and the event keeps its old day.
        int result;
            if ((this.toDate(startHH, startMM).equals(this.toDate(endHH, endMM)))) {
                //Error on equal start and end
                result = 2;
            } else if (this.toDate(startHH, startMM).after(this.toDate(endHH, endMM))) {
                //Error on start after end
                result = 6;
            } else {
                List<TimeEvent> events = new ArrayList<TimeEvent>();
                //in order to edit current event, we need to say `uuid != ?`, so it wouldn't check on it
                //we take events only of the day it was before updation
                if (this.getEvent(uuid) != null) {
                int dayNum = this.getEvent(uuid).getDay();

                // The edited event itself is left out, so its old times cannot count as
                // overlapping with its new ones.
                TimeEventCursor cursor = queryEvents("day = ? AND uuid != ?",
                        new String[]{Integer.toString(dayNum), uuid.toString()},
                        null,
                        null);

                try {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        //get current time event
                        events.add(cursor.getTimeEvent());
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }

                if (!this.isFreeSlot(events, startHH, startMM, endHH, endMM)) {
                    result = 3;
                } else {
                    // The old alarm ids are kept, so the PendingIntents of the old alarms stay
                    // matchable.
                    TimeEvent timeEvent = new TimeEvent(uuid, dayNum, startHH, startMM, endHH, endMM, getEvent(uuid).getStartId(), getEvent(uuid).getEndId());
                    //Update timeEvent in database
                    ContentValues contentValues = toContentValues(timeEvent);
                    dbConnection.update("TimeEvents", contentValues,
                            "uuid = ?",
                            new String[]{uuid.toString()});
                    //Update scheduler alarms
                    this.scheduler.cancelByUuid(uuid);

                    this.scheduler.scheduleEvent(dayNum, timeEvent);
                    result = 0;
                }
            } else
                    result = 5;
            }

        //in order to avoid changes on error
            if (result == 0) {
                SettingsSender settingsSender = new SettingsSender(context);
                //Upload changed to active server
                settingsSender.sendSettings(true);
            }

        return result;
    }

    /**
     * Returns event with given uuid
     *
     * @param uuid
     * @return event with uuid
     */
    public TimeEvent getEvent(UUID uuid) {
        TimeEvent timeEvent = null;
        TimeEventCursor cursor = queryEvents("uuid = ?",
                new String[]{uuid.toString()},
                null,
                null);
        try {
            if (cursor.getCount() == 0) {
                // Returns null when no row has this uuid, and the cursor is still closed.
                return timeEvent;
            }

            cursor.moveToFirst();
            timeEvent = cursor.getTimeEvent();
        } finally {
            cursor.close();
        }
        return timeEvent;
    }

    /**
     * @param errCode
     * @return given error message
     */
    public String getErrorMessage(int errCode) {
        String errMessage;

        switch (errCode) {
            case 0:
                errMessage = this.context.getString(R.string.error_timeToDay_no_error);
                break;
            case 1:
                errMessage = this.context.getString(R.string.error_timeToDay_day_out_range);
                break;
            case 2:
                errMessage = this.context.getString(R.string.error_timeToDay_equal_start_end);
                break;
            case 3:
                errMessage = this.context.getString(R.string.error_timeToDay_overlap_period);
                break;
            case 4:
                errMessage = this.context.getString(R.string.error_timeToDay_index_outside);
                break;
            case 5:
                errMessage = this.context.getString(R.string.error_timeToDay_error_set);
                break;
            case 6:
                errMessage = this.context.getString(R.string.error_timeToDay_start_bigger_end);
                break;
            default:
                // Unknown codes fall back to the no-error text.
                errMessage = this.context.getString(R.string.error_timeToDay_no_error);
        }
        return errMessage;
    }

    /**
     * @return list with events - TimeEvent objects
     */
    public List<TimeEvent> getAllEvents() {
        List<TimeEvent> timeEvents = new ArrayList<TimeEvent>();
        TimeEventCursor cursor = queryEvents(null, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                timeEvents.add(cursor.getTimeEvent());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return timeEvents;
    }

    /**
     * @param day
     * @return list with TimeEvents for day
     */
    public List<TimeEvent> getEventsForDay(int day, boolean getNotFromDay) {
        List<TimeEvent> result = new ArrayList<TimeEvent>();
        if ((day < 0) || (day > 7)) {
            // An out-of-range day gives null rather than an empty list.
            return null;
        }
        if (getNotFromDay) {
            TimeEventCursor cursor = queryEvents("day != ?",
                    new String[]{String.valueOf(day)},
                    null,
                    null);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getTimeEvent());
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            // The flag set to false selects rows of this day only, and true selects every other
            // day.
            TimeEventCursor cursor = queryEvents("day = " + String.valueOf(day),
                    null,
                    null,
                    null);
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getTimeEvent());
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns min content (daily and weekly not set)
     *
     * @param context
     * @param weekly - true lists events with day 0, false all other days
     * @return min info (days with time periods not set)
     */
    public List<TimeSlot> buildListItems(Context context, boolean weekly) {
        List<TimeSlot> result = new ArrayList<TimeSlot>();
        List<TimeEvent> timeEvents = this.getAllEvents();
        String displayName;

        if (weekly) {
            for (TimeEvent timeEvent : timeEvents) {
                if (timeEvent.getDay() == 0) {
                    //Fancy print
                    displayName = SettingsHelper.getDayName(context, timeEvent.getDay()) + ":  " +
                            String.format("%02d:%02d", timeEvent.getStartHour(), timeEvent.getStartMinute()) + " - " +
                            String.format("%02d:%02d", timeEvent.getEndHour(), timeEvent.getEndMinute());
                    // Type 1 marks a real slot. Type 0 is used below for the "nothing set"
                    // placeholders.
                    result.add(new TimeSlot(1, displayName, timeEvent.getDay(), timeEvent.getStartHour(), timeEvent.getStartMinute(), timeEvent.getEndHour(), timeEvent.getEndMinute()));
                }
            }

            if (result.size() == 0) {
                result.add(new TimeSlot(0, context.getString(R.string.fragment_parent_child_scheduler_no_play_set_weekly), 0));
            }
        } else {
            int[] dailyPlayEventsCount = {0, 0, 0, 0, 0, 0, 0};
            //Fill values for daily compact report
            for (TimeEvent timeEvent : timeEvents) {
                if (timeEvent.getDay() != 0) {
                    // Weekdays 1 to 7 map to indexes 0 to 6. Any other day value would go outside
                    // the array.
                    dailyPlayEventsCount[timeEvent.getDay() - 1]++;
                    //Fancy print
                    displayName = SettingsHelper.getDayName(context, timeEvent.getDay()) + ":  " +
                            String.format("%02d:%02d", timeEvent.getStartHour(), timeEvent.getStartMinute()) + " - " +
                            String.format("%02d:%02d", timeEvent.getEndHour(), timeEvent.getEndMinute());
                    result.add(new TimeSlot(1, displayName, timeEvent.getDay(), timeEvent.getStartHour(), timeEvent.getStartMinute(), timeEvent.getEndHour(), timeEvent.getEndMinute()));
                }
            }

            //Add missing values
            for (int i = 0; i < 7; i++) {
                if (dailyPlayEventsCount[i] == 0) {
                    //Add missing entries TimePeriode::Day
                    displayName = SettingsHelper.getDayName(context, i + 1) + ": ";
                    displayName += context.getString(R.string.fragment_parent_child_scheduler_no_play_set_daily2);
                    // Each weekday with no slot gets one placeholder line, after all the real
                    // slots.
                    result.add(new TimeSlot(0, displayName, i + 1));
                }
            }
        }

        return result;
    }

    /**
     * Imports jArray events
     *
     * @param jsonArray
     */
    public void importEvents(JSONArray jsonArray) throws JSONException {
        //Clear database
        this.clearAll();

        //TimeEvent import
        if (jsonArray != null) {
            // Rows go through addEvent, so they are checked, get new uuids and ids, and each
            // success triggers an upload. Failure codes are ignored, so bad entries are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing key throws JSONException after the table is already cleared and
                // earlier entries are added.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                addEvent(jsonObject.getInt("day"),
                        jsonObject.getInt("startHour"),
                        jsonObject.getInt("startMinute"),
                        jsonObject.getInt("endHour"),
                        jsonObject.getInt("endMinute"));
            }
        }
    }

    /**
     * Deletes entry from TimeEvents table
     *
     * @param uuid
     */
    public void deleteEvent(UUID uuid) {
        // Alarms are cancelled before the delete, because the lookup by uuid needs the row.
        this.scheduler.cancelByUuid(uuid);

        dbConnection.delete("TimeEvents",
                "uuid = ?",
                new String[]{uuid.toString()});

        SettingsSender settingsSender = new SettingsSender(context);
        //Upload changed to active server
        settingsSender.sendSettings(true);
    }
}
