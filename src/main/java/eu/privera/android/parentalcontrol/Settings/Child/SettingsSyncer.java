/*
 * Pulls the child's settings from the server in the background and applies the scheduler, timer
 * and sound-lock values to ParentalSettings and TimeEventManager. It can then upload the local
 * settings, and finally broadcasts a screen-lock action. syncSettings stamps the current time,
 * packs the send flag, user id, token and date as strings, and starts a new SettingsSyncTask. The
 * task parses them back, calls requestParentChildSettings, and on "success" applies the
 * "settingsChild" object. onPostExecute sends the broadcast on the main thread after every run,
 * whether the request succeeded, failed or was never made.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;
import eu.privera.android.parentalcontrol.server.SettingsSender;

public class SettingsSyncer {

    private final String tag = this.getClass().getSimpleName();
    private Context context;
    private ParentalSettings settings;
    /**
     * Formats the request timestamp in the device's local time zone as year-month-day and 24-hour
     * time.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TimeEventManager screenLook;
    /**
     * Keeps only the most recently started task; earlier ones keep running on their own.
     */
    private SettingsSyncTask syncTask;

    //constructor
    public SettingsSyncer(Context context) {
        this.context = context;
        this.settings = ParentalSettings.getInstance(this.context);
        this.screenLook = new TimeEventManager(this.context);
    }

    private void uploadSettings() {
        SettingsSender sendLock = new SettingsSender(this.context);
        sendLock.sendSettings(true);
    }

    /**
     * Every section and every key is optional; absent ones leave their stored values as they were.
     * A key of the wrong type throws and stops the apply partway, so keys applied before it stay
     * applied. For example, timerOn true with a non-numeric timerDuration enables the time limit
     * but keeps the old duration.
     */
    private void applyServerSettings(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("scheduler")) {
            JSONObject scheduler = jsonObject.getJSONObject("scheduler");

            if (scheduler.has("schedulerOn")) {
                boolean scheduleOn = scheduler.getBoolean("schedulerOn");
                this.settings.setScheduler(scheduleOn);
            }

            if (scheduler.has("schedulerDay")) {
                boolean schedulerDay = scheduler.getBoolean("schedulerDay");
                this.settings.setSchedulerDaily(schedulerDay);
            }

            if (scheduler.has("timeTasks")) {
                JSONArray timeTasks = scheduler.getJSONArray("timeTasks");
                // The whole timeTasks array is handed to TimeEventManager.importEvents.
                this.screenLook.importEvents(timeTasks);
            }
        }

        if (jsonObject.has("timer")) {
            JSONObject timer = jsonObject.getJSONObject("timer");

            if (timer.has("timerOn")) {
                boolean timerOn = timer.getBoolean("timerOn");
                this.settings.setTimeLimit(timerOn);
            }

            if (timer.has("timerDuration")) {
                int timerDuration = timer.getInt("timerDuration");
                this.settings.setTimeLimitDuration(timerDuration);
            }
        }

        if (jsonObject.has("advanced")) {
            JSONObject advanced = jsonObject.getJSONObject("advanced");

            if (advanced.has("soundLock")) {
                boolean soundLock = advanced.getBoolean("soundLock");
                this.settings.setSoundLock(soundLock);
            }
        }

    }

    /**
     * With send true, the local settings are uploaded after a successful download and apply.
     */
    public void syncSettings(boolean send) {
        String currentDate = this.format.format(new Date());
        // A task runs once, so each sync gets its own
        this.syncTask = new SettingsSyncTask();
        this.syncTask.execute(String.valueOf(send), String.valueOf(this.settings.getUserId()), this.settings.getDevToken(), currentDate);
    }


    private class SettingsSyncTask extends AsyncTask<String, Void, Void> {

        /**
         * Set in the background before the reply is handled, and read by setMessage to decide
         * whether to upload.
         */
        private boolean updateSettingsFromChildActivity;

        private void sendSettingsRequest(String sendSettings, String userId, String token, String currentDate) {
            Log.d(tag, ">>>>>>>>>>> Try to connect server to send settings updates");
            updateSettingsFromChildActivity = Boolean.parseBoolean(sendSettings);

            ServerRequests serverRequests = new ServerRequests(context);
            if (serverRequests.isOnline()) {
                long id = Long.parseLong(userId);

                JSONObject json = serverRequests.requestParentChildSettings(id, token, currentDate);
                if (json == null) {
                    Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");
                } else {
                    setMessage(json);
                }

            } else {
                Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");

            }

        }

        private void setMessage(JSONObject json) {

            try {
                assert json != null;
                switch (json.getString("info")) {
                    case "success":

                        JSONObject jsonObject = json.getJSONObject("settingsChild");
                        // The upload runs only after a complete apply: if a JSONException is
                        // thrown here, it jumps to the catch and the upload is skipped.
                        applyServerSettings(jsonObject);

                        Log.d(tag, ">>>>>>>>> SUCCESS Retrieved JSON ");
                        if (updateSettingsFromChildActivity) {
                            uploadSettings();
                        }
                        break;

                    case "fail":
                        JSONArray errorsArray = json.getJSONArray("errors");
                        for (int i = 0; i < errorsArray.length(); i++) {
                            JSONObject error = errorsArray.getJSONObject(i);
                            int errNum = error.getInt("error");
                            Log.d(tag, "!!!!!!!!!!!!!! ERROR - " + errNum);

                        }
                        break;

                    case "network":
                        Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;

                    default:
                        Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Parameter order matches syncSettings: send flag, user id, token, date.
            String sendSettings = params[0];
            String userId = params[1];
            String token = params[2];
            String currentDate = params[3];

            this.sendSettingsRequest(sendSettings, userId, token, currentDate);

            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread once doInBackground has returned.
            this.broadcastLookScreen(v);
        }

        protected void broadcastLookScreen(Void v) {
            Intent intent = new Intent();
            intent.setAction("eu.privera.android.parentalcontrol.LOOK_SCREEN");
            // The broadcast carries an empty extras bundle; only the action is meaningful.
            intent.putExtras(new Bundle());
            SettingsSyncer.this.context.sendBroadcast(intent);
        }
    }
}
