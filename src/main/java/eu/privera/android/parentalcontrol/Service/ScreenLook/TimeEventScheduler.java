package eu.privera.android.parentalcontrol.Service.ScreenLook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import eu.privera.android.parentalcontrol.database.TaskDatabaseHelper;
import eu.privera.android.parentalcontrol.database.TimeEventCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Handles TaskTime alarms. For each time period it creates two distinct AM (on/off) with different PendingIntent
 */
public class TimeEventScheduler {
    /**
     * Tag used for every Log call in this class, taken from the runtime class name.
     */
    private final String logTag = this.getClass().getSimpleName();
    //Context
    private Context context;
    //Database
    private SQLiteDatabase dbConnection;

    /**
     * Constructor, initialize database connection
     */
    public TimeEventScheduler(Context context) {
        // The context is kept for AlarmManager lookups and for building intents aimed at
        // OnTimeAlarmReceiver.
        this.context = context;

        // Open db connection
        dbConnection = new TaskDatabaseHelper(this.context).getReadableDatabase();
    }

    //Data related methods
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
        //CursorWrapper
        Cursor cursor = dbConnection.query("TimeEvents",
                null,
                whereClause,
                whereArgs,
                null,
                having,
                orderBy);

        // Rows are read through TimeEventCursor, whose getTimeEvent turns the current row into a
        // TimeEvent. The caller owns the cursor and must close it.
        return new TimeEventCursor(cursor);
    }

    /**
     * @param day
     * @param hh
     * @param mm
     * @param ss
     * @return DateTime nearest occurrence of given day/hh/mm
     */
    private DateTime nextOccurrence(int day, int hh, int mm, int ss) {
        // Works from the device's current time in the default time zone.
        DateTime now = new DateTime();
        // Starts from today at hh:mm:ss with 0 milliseconds.
        DateTime alarmTime = new DateTime().withTime(hh, mm, ss, 0);
        //Set day
        if (day > 0) {
            // withDayOfWeek stays inside the current Monday-to-Sunday week, so the result can fall
            // earlier than today. Day uses 1 to 7 for Monday to Sunday, and 0 keeps today.
            alarmTime = alarmTime.withDayOfWeek(day);
        }

        // A time already past moves one period forward. For example, a daily 08:00 asked for at
        // 09:00 becomes tomorrow 08:00. A Monday slot asked for on a Wednesday becomes next
        // Monday. A time equal to now counts as past too, so an alarm that fires on time is set
        // again for its next occurrence, not for the moment it fired.
        if (!alarmTime.isAfter(now)) {
            if (day == 0) {
                //Daily
                alarmTime = alarmTime.plusDays(1);
            } else {
                //Weekly
                alarmTime = alarmTime.plusWeeks(1);
            }
        }

        return alarmTime;
    }

    /**
     * Cancels AlarmManager associated with receiver
     */
    private void cancelAlarm(int id, boolean isOn) {
        // The intent built here must match the one from setAlarm: same receiver and same request
        // code id. Extras do not count when PendingIntents are matched, so the id alone picks the
        // alarm.
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context, OnTimeAlarmReceiver.class);
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_set", isOn);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Cancel old alarm
        try {
            // A failure is only logged, so a batch of cancels keeps going.
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e(logTag, "AlarmManager update was not canceled. " + e.toString());
        }
    }
    //Alarmmanager related functions

    /**
     * Cancels each AlarmManager twice (on/off) associated with receiver
     */
    public void scheduleAll() {
        // Despite its name, this only cancels the start and end alarms of every stored event. It
        // sets nothing.
        TimeEventCursor cursor = queryEvents(null, null, null, null);
        try {
        /*
        * We need to check for result count
        */
            if (cursor.getCount() < 1) {
                // With an empty table there is nothing to cancel. The finally block still closes
                // the cursor.
                return;
            }
            else
                cursor.moveToFirst();

            //For each event
            while (!cursor.isAfterLast()) {
                TimeEvent event = cursor.getTimeEvent();
                //Cancel start alarm
                cancelAlarm(event.getStartId(), true);
                //cancel end alarm
                cancelAlarm(event.getEndId(), false);
                // Both alarms of a row are cancelled before moving on, so each row's start id and
                // end id are both cleared.
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets ON/OFF alarm
     * @param day
     * @param hh
     * @param mm
     * @param id
     * @param isOn
     */
    public void setAlarm(int day, int hh, int mm, int id, boolean isOn) {
        //Get AlarmManager instance
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        //Set time for alarm
        DateTime occurrence;
        // ON fires at second 0 of the start minute and OFF at second 59 of the end minute, so the
        // whole end minute stays inside the period.
        if (isOn) {
            occurrence = nextOccurrence(day, hh, mm, 0);
        } else {
            occurrence = nextOccurrence(day, hh, mm, 59);
        }

        //Create intent
        Intent alarmIntent = new Intent(context, OnTimeAlarmReceiver.class);
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_set", isOn);
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_id", id);
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_day", day);
        // Hour and minute come from the computed occurrence, and they equal the hh and mm passed
        // in.
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_hh", occurrence.getHourOfDay());
        alarmIntent.putExtra("eu.privera.android.parentalcontrol.Task_time_alarm_mm", occurrence.getMinuteOfHour());

        //Create pending intent and wrap our intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //API 19+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later, setExact fires only once. The interval appears only in the log
            // line.
            if (day == 0) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, occurrence.getMillis(), pendingIntent);
                Log.d(logTag, ">>>>>>>>>>>>> Set alarm: " + occurrence.toString() + " Interval: " + AlarmManager.INTERVAL_DAY);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, occurrence.getMillis(), pendingIntent);
                Log.d(logTag, ">>>>>>>>>>>>> Set alarm: " + occurrence.toString() + " Interval: " + AlarmManager.INTERVAL_DAY * 7);
            }
        } else {
            //Repeat every day
            if (day == 0) {
                // Before API 19, the alarm repeats by itself, every day for day 0 and every 7 days
                // for a weekday.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, occurrence.getMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                Log.d(logTag, ">>>>>>>>>>>>> Set alarm: " + occurrence.toString() + " Interval: " + AlarmManager.INTERVAL_DAY);
            } else {
                //Weekly event repeats every 7 days
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, occurrence.getMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);

                Log.d(logTag, ">>>>>>>>>>>>> Set alarm: " + occurrence.toString() + " Interval: " + AlarmManager.INTERVAL_DAY * 7);
            }
        }
    }

    /**
     * Sets TimeEvent AlarmManager
     */
    public void scheduleEvent(int day, TimeEvent event) {
        //Schedule ON
        setAlarm(day, event.getStartHour(), event.getStartMinute(), event.getStartId(), true);
        //Schedule OFF
        setAlarm(day, event.getEndHour(), event.getEndMinute(), event.getEndId(), false);
    }

    /**
     * Cancels both alarms (on/off) of the event with uuid
     *
     * @param uuid
     */
    public void cancelByUuid(UUID uuid) {
        // Looks up the row by uuid and cancels its two alarms. The row must still exist, so call
        // this before the delete.
        TimeEventCursor cursor = queryEvents("uuid = '" + uuid.toString() + "'", null, null, null);
        cursor.moveToFirst();
        TimeEvent event = cursor.getTimeEvent();

        cancelAlarm(event.getStartId(), true);
        cancelAlarm(event.getEndId(), false);

        cursor.close();
    }

    /**
     * Sets TimeEvent AlarmManager
     *
     * @param isDaily - false schedules events with day 0, true all others
     */
    public void scheduleFiltered(boolean isDaily) {
        TimeEventCursor cursor;

        // The flag is inverted here: false selects daily rows (day 0), and true selects the
        // weekday rows 1 to 7.
        if (!isDaily) {
            cursor = queryEvents("day = 0", null, null, null);
        } else {
            cursor = queryEvents("day != 0", null, null, null);
        }

        try {
            if (cursor.getCount() < 1) {
                return;
            }
            else
                cursor.moveToFirst();
            //For each event
            while (!cursor.isAfterLast()) {
                TimeEvent event = cursor.getTimeEvent();
                //Schedule alarmManager
                //Schedule ON
                setAlarm(event.getDay(), event.getStartHour(), event.getStartMinute(), event.getStartId(), true);
                //Schedule OFF
                setAlarm(event.getDay(), event.getEndHour(), event.getEndMinute(), event.getEndId(), false);
                // ON and OFF are set with the row's own day and ids, which replaces any earlier
                // alarm that used the same id.
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * @param checkDaily
     * @return List freeDays that have no TimeEvent specified
     */
    public List<Integer> freeDays(boolean checkDaily) {
        List<Integer> freeDays = new ArrayList<Integer>();
        TimeEventCursor cursor = null;
        if (checkDaily == true) {
            // Each weekday 1 to 7 gets its own count query. A day is free when it has no row.
            for (int i = 1; i <= 7; i++) {
                try {
                    cursor = queryEvents("day = " + i, null, null, null);
                    if (cursor.getCount() == 0) {
                        freeDays.add(i);
                    }
                } finally {
                    assert cursor != null;
                    cursor.close();
                }
            }
        } else {
            try {
                // In daily mode, only day 0 is checked, so the list is either empty or holds just
                // [0].
                cursor = queryEvents("day = 0", null, null, null);
                if (cursor.getCount() == 0) {
                    freeDays.add(0);
                }
            } finally {
                assert cursor != null;
                cursor.close();
            }
        }
        return freeDays;
    }

    /**
     * @param checkDaily
     * @return true if we should block all because we are in denied time period
     */
    public boolean isNowInPeriod(boolean checkDaily) {
        boolean result = false;
        //current time
        LocalTime now = new LocalTime();
        TimeEventCursor cursor;
        if (checkDaily) {
            //Weekly
            cursor = queryEvents("day = " + (new LocalDate()).getDayOfWeek(), null, null, null);
        } else {
            cursor = queryEvents("day = 0", null, null, null);
        }
        try {
            // A new cursor sits before the first row, so moveToNext visits every row, and an empty
            // result skips the loop.
            while (cursor.moveToNext()) {
                LocalTime startTime = new LocalTime(cursor.getTimeEvent().getStartHour(), cursor.getTimeEvent().getStartMinute(), 0);
                // Both checks are strict, and the end uses second 58. A 10:00 to 11:30 slot
                // matches from just after 10:00:00 up to 11:30:57.
                LocalTime endTime = new LocalTime(cursor.getTimeEvent().getEndHour(), cursor.getTimeEvent().getEndMinute(), 58);

                // Stops at the first slot that contains the current time.
                if (now.isAfter(startTime) && now.isBefore(endTime)) {
                    result = true;
                    break;
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
