package eu.privera.android.parentalcontrol.Service.ScreenLook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the ON/OFF alarms of a time period set by TimeEventScheduler. It sets the same alarm
 * again for its next occurrence and tells the screen lock to check the periods again.
 */
public class OnTimeAlarmReceiver extends BroadcastReceiver {
    private final String logTag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras as written by TimeEventScheduler.setAlarm
        boolean isOn = intent.getBooleanExtra("eu.privera.android.parentalcontrol.Task_time_alarm_set", false);
        // Missing extras read as 0 and false; day 0 means a daily alarm.
        int id = intent.getIntExtra("eu.privera.android.parentalcontrol.Task_time_alarm_id", 0);
        int day = intent.getIntExtra("eu.privera.android.parentalcontrol.Task_time_alarm_day", 0);
        int hh = intent.getIntExtra("eu.privera.android.parentalcontrol.Task_time_alarm_hh", 0);
        int mm = intent.getIntExtra("eu.privera.android.parentalcontrol.Task_time_alarm_mm", 0);

        Log.d(logTag, ">>>>>>>>>>>>> Alarm received, on: " + isOn + " id: " + id + " day: " + day + " " + hh + ":" + mm);

        // setExact fires once, so the alarm is set again for the next day (day 0) or next week.
        // The same id replaces the PendingIntent that has just fired.
        new TimeEventScheduler(context).setAlarm(day, hh, mm, id, isOn);

        // The screen lock listens for this action, as after a settings sync
        Intent lookIntent = new Intent();
        // Sent after the alarm is set again, so the next alarm is in place before the lock checks
        // the periods.
        lookIntent.setAction("eu.privera.android.parentalcontrol.LOOK_SCREEN");
        lookIntent.putExtras(new Bundle());
        context.sendBroadcast(lookIntent);
    }
}
