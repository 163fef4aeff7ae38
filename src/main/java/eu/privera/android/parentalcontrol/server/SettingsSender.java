package eu.privera.android.parentalcontrol.server;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the child device's own settings (ParentalSettings and its time events) to the server,
 * in the JSON that SettingsUploader writes for the parent.
 */
public class SettingsSender {
    private final String tag = getClass().getSimpleName();
    private Context context;
    private ParentalSettings settings;

    public SettingsSender(Context context) {
        // The application context is used because the task outlives the caller and onPostExecute
        // starts an activity from it.
        this.context = context.getApplicationContext();
        settings = ParentalSettings.getInstance(this.context);
    }

    /**
     * Every caller passes true; like SettingsUploader's isAllDevices, the flag does not change the
     * upload.
     */
    public void sendSettings(boolean send) {
        try {
            String settingsChild = SettingsUploader.buildSettingsJson(settings.isScheduler(), settings.isSchedulerDaily(),
                    new TimeEventManager(context).getAllEvents(), settings.isTimeLimit(),
                    settings.getTimeLimitDuration(), settings.isSoundLock()).toString();
            // The time stamp is local time to the second, in the default locale, with no zone in
            // the string.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // doInBackground reads the params by position: user id, device token, time stamp,
            // settings JSON.
            new SendTask().execute(String.valueOf(settings.getUserId()), settings.getDevToken(), timeStamp, settingsChild);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and no retry follows.
            e.printStackTrace();
        }
    }

    private class SendTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Returns true when the server answers that the account password was changed.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] came from String.valueOf(long), so parseLong gets a plain number back.
            JSONObject reply = new ServerRequests(context).sendChildSettings(Long.parseLong(params[0]), params[1],
                    params[2], params[3]);
            Log.d(tag, ">>>>>>>>>>> Child settings sent, reply: " + reply);
            // A null reply, or one with any other info, counts as no password change.
            return reply != null && "password".equals(reply.optString("info"));
        }

        @Override
        protected void onPostExecute(Boolean passwordChanged) {
            // This runs on the main thread. The result is a plain boolean expression, so unboxing
            // it cannot meet null.
            if (passwordChanged) {
                Intent updatePwdIntent = new Intent(context, UpdatePasswordActivity.class);
                // Started from the application context, so it needs a task of its own.
                updatePwdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(updatePwdIntent);
            }
        }
    }
}
