/*
 * Lets the user set a new account password on the server. The submit button passes the stored
 * email and token with the typed password to UpdatePasswordTask, which disables the button and
 * shows a progress dialog, calls the server on a background thread, and then enables the button
 * again. On success the new password and the reply's pwdchange counter are saved in
 * ParentalSettings and the screen closes through onBackPressed; otherwise an error dialog shows
 * the collected messages. The saved counter is the value LicenseUpdater compares against before
 * taking a password from a license reply.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends AppCompatActivity {

    EditText passwordField;

    private ParentalSettings settings;
    private ServerRequests serverApi;
    private Context context;
    private Button submitButton;
    private final String logTag = this.getClass().getSimpleName();


    /**
     * Maps code 1 to the server-down text and code 2 to the wrong-password text, each followed by
     * a newline; other codes give an empty string.
     */
    private String getErrorMessage(int code) {
        String message = "";
        switch(code) {
            case 1:
                // Error on server
                message += getString(R.string.fragment_login_java_dialog_message_error_server_down) + "\n";
                break;
            case 2:
                // Server return invalid password
                message += getString(R.string.activity_update_password_error_password) + "\n";
                break;
            default:
                break;
        }
        return message;
    }

    // Enable and disable submit button
    void setSubmitEnabled (boolean enabled) {
        // submitButton stays null until onCreate finds it, so an earlier call does nothing.
        if (submitButton != null) {
            submitButton.setEnabled(enabled);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // context is this activity, so the task's dialog and string lookups use it directly.
        context = this;
        settings = ParentalSettings.getInstance(context);
        serverApi = new ServerRequests(context);
        setContentView(R.layout.activity_update_password);

        TextView user = (TextView) findViewById(R.id.activity_update_password_user);
        passwordField = (EditText) findViewById(R.id.activity_update_password_password);
        submitButton = (Button) findViewById(R.id.activity_update_password_button);

        // Set user email
        user.setText(settings.getEmail());

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String password;
                // The field text is sent unchecked; an empty field reaches the server as an empty
                // string.
                password = passwordField.getText().toString();

                // Each click builds a new task, since an AsyncTask runs only once; onPreExecute
                // runs inside execute on the UI thread and disables the button, so a second click
                // cannot start another while one runs.
                new UpdatePasswordTask().execute(settings.getEmail(), password, settings.getToken());
            }

        });
    }

    // AsyncTask for server sending operations
    private class UpdatePasswordTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * failed and errorMessage are set in doInBackground and read in onPostExecute after it
         * returns.
         */
        private boolean failed = false;
        private String errorMessage = "";

        @Override
        protected Void doInBackground (String... strings) {
            // enum for password update status
            final int UPDATE_SUCCESS = 0;
            final int UPDATE_FAIL = 1;
            final int UPDATE_SERVER_DOWN = 2;
            final int UPDATE_UNKNOWN = -1;
            String email;
            String password;
            String token;
            int status;

            email = strings[0];
            password = strings[1];
            token = strings[2];

            // The connection is checked first, so no request is sent while offline and the
            // internet error is shown.
            if (serverApi.isOnline()) {
                JSONObject json;

                json = serverApi.updatePassword(email, password, token);
                // A missing reply is reported as the server being down.
                if (json == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    failed = true;
                    errorMessage = context.getString(R.string.fragment_login_java_dialog_message_error_server_down);
                } else {
                    // Reply received
                    try {
                        String info;
                        info = json.getString("info");
                        // Maps info to a local code; network and any unknown value end in the same
                        // server-down message.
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

                        switch (status) {
                            case UPDATE_SUCCESS:
                                long pwdChange;
                                // pwdchange is read before anything is saved, so a reply without
                                // it throws into the catch and neither the counter nor the typed
                                // password is stored.
                                pwdChange = json.getLong("pwdchange");
                                settings.setPasswordChange(pwdChange);
                                settings.setPassword(password);
                                failed = false;
                                break;
                            case UPDATE_FAIL:
                                JSONArray jsonArray;

                                // A missing errors array throws and is handled as server down by
                                // the catch.
                                jsonArray = json.getJSONArray("errors");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    int error;
                                    error = jsonArray.getJSONObject(i).getInt("error");

                                    // Each code adds its own line, so several errors are shown
                                    // together.
                                    errorMessage += getErrorMessage(error);
                                }

                                failed = true;
                                break;
                            case UPDATE_SERVER_DOWN:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = context.getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                            default:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = context.getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                        }
                    } catch (JSONException e) {
                        // Any missing or mistyped field, including info itself, ends here as a
                        // server-down failure.
                        e.printStackTrace();
                        failed = true;
                        errorMessage = context.getString(R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            } else {
                // No internet connection
                failed = true;
                errorMessage = context.getString(R.string.fragment_login_java_dialog_message_error_internet);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The button is enabled again whatever the outcome, so the user can retry after an
            // error.
            setSubmitEnabled(true);

            // The cancelable dialog may already be closed by the user; isShowing avoids a second
            // dismiss.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (failed) {
                String title = (String) getApplicationContext().getResources().getText(R.string.error_title);
                SettingsHelper.showInfoDialog(UpdatePasswordActivity.this, title, errorMessage);
            } else {
                // Success leaves the screen as if Back were pressed.
                onBackPressed();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSubmitEnabled(false);
            // Cancelling this dialog only hides it; the task keeps running and onPostExecute still
            // handles the reply.
            progressDialog = ProgressDialog.show (context,
                    getString(R.string.fragment_login_progress_dialog_title),
                    getString(R.string.fragment_login_progress_dialog_connecting));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
}
