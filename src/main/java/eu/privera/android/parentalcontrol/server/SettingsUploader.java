/*
 * Packs the child settings held in the store into JSON and uploads them for one device on a
 * background thread. triggerUpdate stamps the current time, builds the settings text and starts an
 * UploadTask with eight strings in a fixed order. The task's background step unpacks them by
 * position and calls sendSettings, which posts through ServerRequests and logs the reply. The
 * passwordValid field carries the outcome to the main-thread completion step, which opens the
 * password-update screen after a "password" reply.
 */
package eu.privera.android.parentalcontrol.server;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildSettingsStore;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUploader {
    private final String tag = getClass().getSimpleName();
    private Context context;
    /**
     * Formats as year-month-day hour:minute:second in the device's default time zone and locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ServerRequests client;
    private ParentalSettings settings;
    private ChildSettingsStore childSettings;
    /**
     * Set true at the start of every send and false only on a "password" reply, then read once the
     * send completes. All tasks of this instance share this one field.
     */
    private boolean passwordValid;

    public SettingsUploader(Context context) {
        this.context = context.getApplicationContext();
        client = new ServerRequests(this.context);
        settings = ParentalSettings.getInstance(this.context);
        childSettings = ChildSettingsStore.getInstance();
    }

    /**
     * Prepare settings JSONObject to be sent to server
     * @return JSONObject
     * @throws JSONException
     */
    static JSONObject buildSettingsJson(boolean schedulerOn, boolean schedulerDay, List<TimeEvent> timeTasks,
                                        boolean timerOn, int timerDuration, boolean soundLock) throws JSONException {
        // Output shape:
        // {"scheduler":{"schedulerOn","schedulerDay","timeTasks":[...]},"timer":{"timerOn","timerDuration"},"advanced":{"soundLock"}}.
        // An empty task list gives "timeTasks":[].
        JSONObject allSettings = new JSONObject();
        JSONObject scheduler = new JSONObject();
        JSONObject timer = new JSONObject();
        JSONObject advanced = new JSONObject();
        JSONArray timeTaskArray = new JSONArray();

        scheduler.put("schedulerOn", schedulerOn);
        scheduler.put("schedulerDay", schedulerDay);
        for (TimeEvent timeTask : timeTasks)
            timeTaskArray.put(buildTaskJson(timeTask));
        scheduler.put("timeTasks", timeTaskArray);

        timer.put("timerOn", timerOn);
        timer.put("timerDuration", timerDuration);

        advanced.put("soundLock", soundLock);

        allSettings.put("scheduler", scheduler);
        allSettings.put("timer", timer);
        allSettings.put("advanced", advanced);

        return allSettings;
    }

    /**
     * Copies one TimeEvent into an object under fixed keys, with its id under "Id" and its start
     * and end hour, minute, day and ids.
     */
    private static JSONObject buildTaskJson(TimeEvent timeTask) throws JSONException {
        JSONObject task = new JSONObject();

        task.put("Id", timeTask.getUuid());
        task.put("startHour", timeTask.getStartHour());
        task.put("startMinute", timeTask.getStartMinute());
        task.put("endHour", timeTask.getEndHour());
        task.put("endMinute", timeTask.getEndMinute());
        task.put("day", timeTask.getDay());
        task.put("startId", timeTask.getStartId());
        task.put("endId", timeTask.getEndId());

        return task;
    }


    /**
     * Raw AsyncTask. A new instance is created for each upload, since each runs only once.
     */
    private class UploadTask extends AsyncTask {

        /**
         * Positions are fixed by the array built in triggerUpdate: 0 all-devices flag, 1 email, 2
         * password, 3 token, 4 device id, 5 time stamp, 6 parent device id, 7 settings JSON.
         * Reordering either side breaks the mapping.
         */
        protected Void runSend(String... params) {
            String allDevices = params[0];
            String email = params[1];
            String password = params[2];
            String pwdToken = params[3];
            String devId = params[4];
            String timeStamp = params[5];
            String parentDevId = params[6];
            String settingsChild = params[7];
            sendSettings(allDevices, email, password, pwdToken, devId, timeStamp, parentDevId, settingsChild);
            return null;
        }

        /**
         * Runs on the main thread after runSend finishes, reading the passwordValid value that
         * sendSettings wrote on the background thread.
         */
        protected void onPostExecuteTask(Void result) {
            super.onPostExecute(result);
            if (!passwordValid){
                Intent updatePwdIntent = new Intent(context, UpdatePasswordActivity.class);
                // Started from the application context, so it needs a task of its own.
                updatePwdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(updatePwdIntent);
            }
        }

        // raw AsyncTask: parameters arrive as the String[] given to execute
        @Override
        protected Object doInBackground(Object[] objects) {
            return runSend((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // runSend always returns null, so this cast cannot fail.
            onPostExecuteTask((Void) result);
        }
    }

    private void sendSettings(String allDevices, String email, String password, String pwdToken,
                              String devId, String timeStamp, String parentDevId, String settingsChild){
        Log.d(tag, ">>>>>>>>>>> Try to connect server to send settings updates");
        // Reset before each send so that an earlier "password" result does not carry over.
        passwordValid = true;
        try {
            boolean isDeviceList = Boolean.parseBoolean(allDevices);
            // send settings and get server response
            JSONObject actualResponse = client.sendParentChildSettings(email, password, pwdToken, devId,
                    timeStamp, parentDevId, settingsChild);
            // evaluate parsed response
            if (actualResponse != null){
                // getString throws JSONException when "info" is missing. The catch below then only
                // prints it, and passwordValid stays true.
                switch (actualResponse.getString("info")){
                    case "success":
                        Log.d(tag, ">>>>>>>>>>>>>> SUCCESS");
                        break;
                    case "fail":
                        Log.d(tag, ">>>>>>>>>>>>>> !!FAIL!!");
                        // A "fail" reply must hold an "errors" array of objects, each with an
                        // integer "error". The codes are only logged.
                        JSONArray actualErrorArray = actualResponse.getJSONArray("errors");
                        for (int i = 0; i < actualErrorArray.length(); i++) {
                            JSONObject jsonObject = actualErrorArray.getJSONObject(i);
                            int actualErrorCode = jsonObject.getInt("error");
                            Log.d(tag, ">>>>>>>>>>>>>> ERROR: "+ actualErrorCode);
                        }
                        break;
                    // JsonHttpClient builds this same reply itself on a non-200 status or an
                    // exception.
                    case "network":
                        Log.d(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                    case "password":
                        Log.d(tag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
                        passwordValid = false;
                        break;
                    // Any other info value is logged like a server outage.
                    default:
                        Log.d(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                        break;
                }
            } else
                Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void triggerUpdate(boolean isAllDevices, long deviceId){
        Log.d(tag, ">>>>>>>>>>> Trigger Update for " + deviceId);
        try {
            // The stamp records when the update was triggered, not when the background send runs.
            String timeStamp = this.dateFormat.format(new Date());
            String settingsChild = buildSettingsJson(childSettings.isSchedulerOn(), childSettings.isSchedulerDay(),
                    childSettings.getTimeTasks(), childSettings.isTimerOn(), childSettings.getTimerDuration(),
                    childSettings.isSoundLock()).toString();
            // Every value is turned into a string because the task takes a String array.
            // AsyncTask's rules require execute to be called on the main thread, so triggerUpdate
            // must be called there too.
            new UploadTask().execute(new String[]{String.valueOf(isAllDevices), settings.getEmail(),
                    settings.getPassword(), settings.getToken(), String.valueOf(deviceId), timeStamp,
                    String.valueOf(settings.getDevId()), settingsChild});
        } catch (JSONException e) {
            // A JSONException while building the settings means no upload is started.
            e.printStackTrace();
        }
    }

}
