/*
 * Asks for a device name, checks it locally and sends it to the server with the stored user id and
 * device token, then opens the task list on success. The click handler validates the name and
 * starts a RegisterTask. Its registerDevice runs on a worker thread and reports every error by
 * posting label changes through a main-looper Handler, because views may only be changed on the UI
 * thread. finishRegistration only dismisses the spinner; the visible outcome comes from those
 * posts or from starting TasksListActivity.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceFragment extends android.support.v4.app.Fragment {


    /**
     * Bound to the main looper in onCreateView. The worker thread routes every errorLabel change
     * through it.
     */
    private Handler handler;
    private EditText nameInput;
    private TextView errorLabel;
    private final String logTag = this.getClass().getSimpleName();

    private ParentalSettings settings;
    private ServerRequests apiClient;

    /**
     * The whole string must be 2 to 25 ASCII letters, digits or underscores. For example,
     * "kid_tab1" passes, "a" is too short and "my tab" fails on the space. A rejected name never
     * reaches the server.
     */
    static boolean isValidName(String name) {
        return name.matches("[a-zA-Z\\d_]{2,25}");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_startup_register_device, container, false);

        nameInput = (EditText) view.findViewById(R.id.fragment_startup_devname_edittext);
        Button registerButton = (Button) view.findViewById(R.id.fragment_startup_devname_register_button);
        errorLabel = (TextView) view.findViewById(R.id.fragment_startup_devname_register_label_error);

        handler = new Handler(Looper.getMainLooper());

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The previous outcome is cleared first because the fail branch appends to the
                // label, so old messages would otherwise pile up across attempts.
                errorLabel.setText("");
                String name = nameInput.getText().toString();
                if (isValidName(name)) {
                    RegisterTask registerDevTask = new RegisterTask();
                    // The task only takes strings, so the user id is passed as text here and
                    // parsed back with Long.parseLong in registerDevice.
                    registerDevTask.execute(new String[]{Long.toString(settings.getUserId()), settings.getDevToken(), name});
                } else {
                    errorLabel.setText(getString(R.string.fragment_startup_devname_dialog_message_error_name_length));
                }
            }
        });

        return view;
    }

    private class RegisterTask extends AsyncTask {

        ProgressDialog progressDialog;

        /**
         * Codes 1 and 2 map to text ending in a newline. Any other code gives an empty string,
         * which appends nothing.
         */
        private String errorMessage(int errorCode) {

            String errors = "";
            switch (errorCode) {
                case 1:
                    errors += getString(R.string.message_error_update_devname_error_db) + "\n";
                    break;
                case 2:
                    errors += getString(R.string.message_error_update_devname_incorrect_credentials) + "\n";
                    break;
                default:
                    errors = "";
            }

            return errors;
        }

        /**
         * Called from registerDevice on the worker thread, while the spinner is still showing;
         * finishRegistration closes the spinner afterwards.
         */
        private void openTaskList() {

            Intent tasksListIntent = new Intent(getContext(), TasksListActivity.class);
            startActivity(tasksListIntent);
        }

        /**
         * apiClient returns the reply directly, so this call blocks until the server answers and
         * must stay off the UI thread. It always returns null, and every result reaches the user
         * through handler posts or the activity launch.
         */
        protected String registerDevice(String... params) {

            String userId = params[0];
            String devToken = params[1];
            String devname = params[2];

            if (apiClient.isOnline()) {
                JSONObject jsonResponse = apiClient.setDeviceName(Long.parseLong(userId), devToken, devname);
                if (jsonResponse == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorLabel.setText(R.string.fragment_startup_devname_dialog_message_error_server_down);
                        }
                    });
                } else {
                    try {
                        String responseInfo = jsonResponse.getString("info");
                        switch (responseInfo) {
                            case "success":
                                Log.d(logTag, ">>>>>>>>>>>>>> Update DEV NAME SUCCESS");
                                openTaskList();
                                break;
                            case "fail":
                                JSONArray errorsArray = jsonResponse.getJSONArray("errors");
                                for (int i = 0; i < errorsArray.length(); i++) {
                                    // The variable is final so the posted Runnable can capture it.
                                    // Posts run in the order they were made, so the messages
                                    // appear in the same order as the errors array.
                                    final int errorCode = errorsArray.getJSONObject(i).getInt("error");
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            errorLabel.append(errorMessage(errorCode));
                                        }
                                    });
                                }
                                break;
                            case "network":
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        errorLabel.setText(R.string.fragment_startup_devname_dialog_message_error_server_down);
                                    }
                                });
                                break;
                            default:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        errorLabel.setText(R.string.fragment_startup_devname_dialog_message_error_server_down);
                                    }
                                });
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorLabel.setText(R.string.fragment_startup_devname_dialog_message_error_internet);
                    }
                });
            }

            return null;
        }

        /**
         * Executed on UI thread
         *
         * @param result task result
         */
        protected void finishRegistration(String result) {

            // Only closes the spinner. Success and every error have already been handled or queued
            // by registerDevice before this runs.
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return registerDevice((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            finishRegistration((String) result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_login_progress_dialog_title),
                    getString(R.string.fragment_login_progress_dialog_connecting));

            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the click handler and RegisterTask always find
        // settings and apiClient set.
        settings = ParentalSettings.getInstance(getContext());
        apiClient = new ServerRequests(getContext());
    }
}
