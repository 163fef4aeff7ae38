/*
 * Shows the screen for a device marked disabled and lets the user re-enable it. The enable button
 * opens a confirmation dialog; agreeing starts EnableDeviceTask with the stored email, password,
 * token and device id. The task shows a progress dialog, sends the request on a background thread,
 * turns the reply into a failed flag and an error message, and back on the UI thread either shows
 * that message or calls redirectToStart. redirectToStart stores device status 1 before reopening
 * StartActivity, which routes a device with status 0 back here, so this order keeps the user from
 * landing on this screen again.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisabledDeviceActivity extends AppCompatActivity {

    private ParentalSettings settings;
    private ServerRequests serverApi;
    private final String logTag = this.getClass().getSimpleName();

    private void redirectToStart() {
        settings.setDeviceStatus(1);
        Intent intent = new Intent(DisabledDeviceActivity.this, StartActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabled_device);
        // settings and serverApi are set here, before any click can start the task that reads
        // them.
        settings = ParentalSettings.getInstance(this);
        serverApi = new ServerRequests(this);
        Button enableButton = (Button) findViewById(R.id.activity_disabled_device_enable_button);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask before enabling the device
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        view.getContext());
                builder.setTitle(R.string.activity_disabled_device_enable_alert_title);
                builder.setMessage(R.string.activity_disabled_device_enable_alert_message);
                // Only the positive button starts the request; the values are read from settings
                // at the moment of the click, and the device id is passed as text because the task
                // takes Strings.
                builder.setPositiveButton(R.string.activity_disabled_device_enable_alert_yes_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new EnableDeviceTask().execute(
                                        settings.getEmail(),
                                        settings.getPassword(),
                                        settings.getToken(),
                                        Long.toString(settings.getDevId()));
                            }
                        });
                builder.setNegativeButton(R.string.activity_disabled_device_enable_alert_no_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling only closes the dialog and leaves the stored device
                                // status unchanged.
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
    }

    private class EnableDeviceTask extends AsyncTask<String, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; kept in a field so both
         * UI-thread callbacks see the same dialog.
         */
        private ProgressDialog progressDialog;
        /**
         * failed and errorMessage are written in doInBackground and read in onPostExecute, after
         * the background work ends.
         */
        private boolean failed = false;
        private String errorMessage = "";

        /**
         * Maps codes 1 and 2 to localized text plus a newline; other codes add nothing, so a fail
         * reply holding only unknown codes ends with an empty message.
         */
        private String getErrorMessage(int code) {
            String message = "";
            switch(code) {
                case 1:
                    // Error on server
                    message += getString(R.string.message_error_update_deldev_error_db) + "\n";
                    break;
                case 2:
                    // Server return invalid credentials
                    message += getString(R.string.message_error_update_deldev_incorrect_credentials) + "\n";
                    break;
                default:
                    break;
            }
            return message;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // enum for device update status
            final int UPDATE_SUCCESS = 0;
            final int UPDATE_FAIL = 1;
            final int UPDATE_SERVER_DOWN = 2;
            final int UPDATE_UNKNOWN = -1;
            String email;
            String password;
            String token;
            String devId;
            int status;

            email = strings[0];
            password = strings[1];
            token = strings[2];
            devId = strings[3];

            // The connection is checked first, so no request is sent while offline and the user
            // sees the internet error instead.
            if (serverApi.isOnline()) {
                JSONObject json;
                // The id string came from Long.toString in the click handler, so parsing it back
                // yields the stored long.
                json = serverApi.disableDevice(email, password, token, Long.parseLong(devId), 1);
                if (json == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    failed = true;
                    // A missing reply is reported as the server being down.
                    errorMessage = getApplicationContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                } else {
                    // Reply received
                    try {
                        String info;
                        info = json.getString("info");
                        switch (info) {
                            case "success":
                                status = UPDATE_SUCCESS;
                                break;
                            case "fail":
                                status = UPDATE_FAIL;
                                break;
                            case "network":
                                status = UPDATE_SERVER_DOWN;
                                break;
                            default:
                                status = UPDATE_UNKNOWN;
                                break;
                        }
                        // Each branch sets failed; network and unknown info values share the
                        // server-down message.
                        switch (status) {
                            case UPDATE_SUCCESS:
                                Log.d(logTag, ">>>>>>>>>>>>>> Enable DEVICE SUCCESS: " + devId);
                                failed = false;
                                break;
                            case UPDATE_FAIL:
                                JSONArray jsonArray;

                                // A missing errors array throws a JSONException, which the catch
                                // below turns into a server-down failure.
                                jsonArray = json.getJSONArray("errors");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    int error;
                                    error = jsonArray.getJSONObject(i).getInt("error");

                                    // Messages are appended, so several codes give several lines.
                                    errorMessage += getErrorMessage(error);
                                }

                                failed = true;
                                break;
                            case UPDATE_SERVER_DOWN:
                                Log.e(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getApplicationContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                            default:
                                Log.e(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getApplicationContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                        }
                    } catch (JSONException e) {
                        // Any missing or mistyped field, including info itself, ends here as a
                        // server-down failure.
                        e.printStackTrace();
                        failed = true;
                        errorMessage = getApplicationContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            } else {
                // No internet connection
                failed = true;
                errorMessage = getApplicationContext().getString(R.string.fragment_login_java_dialog_message_error_internet);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is cancelable, so the user may already have closed it; isShowing avoids a
            // second dismiss, and clearing the field drops the reference.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Success leaves through redirectToStart; on failure the user stays here and can press
            // the button again.
            if (failed) {
                String title = (String) getApplicationContext().getResources().getText(R.string.error_title);
                SettingsHelper.showInfoDialog(DisabledDeviceActivity.this, title, errorMessage);
            } else {
                redirectToStart();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show creates and displays the dialog in one call; the cancelable flag
            // and spinner style are set right after.
            progressDialog = ProgressDialog.show(DisabledDeviceActivity.this,
                    getString(R.string.fragment_login_progress_dialog_title),
                    getString(R.string.fragment_login_progress_dialog_connecting));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
}
