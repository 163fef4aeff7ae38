package eu.privera.android.parentalcontrol.Child;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventScheduler;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

/**
 * Protection of this child device: active while the device status is 1. Uninstalling turns it
 * off here and on the server, so the next start shows DisabledDeviceActivity.
 */
public class ChildTasksManager {
    private final String tag = getClass().getSimpleName();
    private Context context;
    private ParentalSettings settings;

    public ChildTasksManager(Context context) {
        // The application context is kept, so this object holds no reference to the calling
        // activity or service.
        this.context = context.getApplicationContext();
        settings = ParentalSettings.getInstance(this.context);
    }

    /**
     * Status 1 means protection is on. Any other value means off, including the 0 set by
     * uninstall.
     */
    public boolean isInstalled() {
        return settings.getDeviceStatus() == 1;
    }

    public void uninstall() {
        // Cancels the on/off alarms of every stored locked period.
        new TimeEventScheduler(context).scheduleAll();
        // The task takes only strings, so the device id goes as text and is parsed back with
        // Long.parseLong in the task.
        new DisableTask().execute(settings.getEmail(), settings.getPassword(), settings.getToken(),
                String.valueOf(settings.getDevId()));
        // Set at once, without waiting for the server reply, so isInstalled is false from here on.
        settings.setDeviceStatus(0);
    }

    private class DisableTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Params come in the order uninstall passes them: email, password, token, device id.
            // The reply is only logged.
            Log.d(tag, ">>>>>>>>>>> Device disabled, reply: " + new ServerRequests(context)
                    .disableDevice(params[0], params[1], params[2], Long.parseLong(params[3]), 0));
            return null;
        }
    }
}
