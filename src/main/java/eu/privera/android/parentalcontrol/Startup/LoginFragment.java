/*
 * Takes an e-mail and password, logs in on a background thread and, when login and device setup
 * both succeed, sends the user onward by application mode. A click starts a LoginTask.
 * onPreExecute disables both buttons and shows a spinner. performLogin talks to the server and
 * writes the outcome into the task's failed, errorMessage and loggedIn fields. finishLogin reads
 * those fields on the UI thread and either shows one error dialog or moves on. The host activity
 * must implement FragmentNavigator for every fragment switch made here.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.License.LicenseCallback;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends android.support.v4.app.Fragment {

    private ParentalSettings settings;
    private LicenseController licenseStore;
    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button registerButton;
    private String rememberLogin;
    private ServerRequests apiClient;
    private DeviceSetup deviceSetup;
    private final String logTag = this.getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_startup_login, container, false);

        emailInput = (EditText) view.findViewById(R.id.fragment_login_email);
        passwordInput = (EditText) view.findViewById(R.id.fragment_login_pass);
        loginButton = (Button) view.findViewById(R.id.fragment_login_button_login);
        registerButton = (Button) view.findViewById(R.id.fragment_login_button_register);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                // This is always "true", and it reaches ServerRequests.login as that call's third
                // argument.
                rememberLogin = "true";

                // Each click creates a new task because an AsyncTask instance can execute only
                // once. onPreExecute runs inside execute() and disables the buttons, so a second
                // click cannot start a parallel login.
                LoginTask loginTask = new LoginTask();
                // The String array itself becomes the varargs Object array, which is why
                // doInBackground can cast it straight back to String[].
                loginTask.execute(new String[]{email, password, rememberLogin});
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showRegisterFragment();
            }
        });

        return view;
    }

    /**
     * Shows Registration Fragment
     */
    public void showRegisterFragment() {

        android.support.v4.app.Fragment registerFragment = new RegisterFragment();
        // Throws ClassCastException if the host activity does not implement FragmentNavigator.
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(registerFragment, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are created in onCreate, which runs before onCreateView wires the buttons, so the
        // click handlers and LoginTask always find them set.
        settings = ParentalSettings.getInstance(getContext());
        apiClient = new ServerRequests(getContext());
        deviceSetup = new DeviceSetup(getContext());
        licenseStore = new LicenseController(getContext());
    }

    /**
     * Both buttons stay null until onCreateView has run, hence the null checks.
     */
    void setButtonsEnabled(boolean enable) {

        if (loginButton != null) {
            loginButton.setEnabled(enable);
        }
        if (registerButton != null) {
            registerButton.setEnabled(enable);
        }
    }

    /**
     * Background task that logs in and performs post login tasks.
     */
    private class LoginTask extends AsyncTask implements LicenseCallback {

        private ProgressDialog progressDialog;
        /**
         * performLogin writes these fields on the worker thread and finishLogin reads them.
         * AsyncTask makes the writes from doInBackground visible in onPostExecute. When both are
         * set, failed takes precedence over loggedIn.
         */
        private boolean failed = false;
        /**
         * The fail branch and the device setup branch append one line per error. Every other
         * failure path replaces the whole text with a single message.
         */
        private String errorMessage = "";
        private boolean loggedIn = false; // set up, routed on the UI thread in finishLogin

        /**
         * Only code 1 has text. Any other code yields an empty string, so a fail reply carrying
         * only other codes ends in an error dialog with an empty message.
         */
        private String getErrorText(int errorCode) {

            String errors = "";
            switch (errorCode) {
                case 1:
                    errors += getString(R.string.fragment_login_java_dialog_message_error_login) + "\n";
                    break;
                default:
                    errors = "";
            }

            return errors;
        }

        private void routeAfterLogin() {

            // Mode 1 is what ModeSelectFragment stores for its first choice and opens the
            // child-device picker. Every other stored mode continues to naming this device.
            if (settings.getApplicationMode() == 1) {
                Intent selectChild = new Intent(getContext(), SelectChildDeviceActivity.class);
                startActivity(selectChild);
            } else {
                openRegisterDevice();
            }
        }

        /**
         * Runs on the worker thread and always returns null, because the result travels in the
         * task's fields. A null reply, an offline device, an info value of "network" or any
         * unknown value, and a JSONException each set failed with one fixed message.
         */
        protected String performLogin(String... params) {

            String user = params[0];
            String password = params[1];
            String rememberLogin = params[2];

            if (apiClient.isOnline()) {
                JSONObject jsonResponse = apiClient.login(user, password, rememberLogin);
                if (jsonResponse == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    failed = true;
                    errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                } else {
                    try {
                        String responseInfo = jsonResponse.getString("info");
                        switch (responseInfo) {
                            case "success":
                                long userId = jsonResponse.getLong("uid");
                                int license = jsonResponse.getInt("license");
                                String expDate = jsonResponse.getString("licenseEnd");
                                // licenseEnd must follow this exact pattern, including
                                // milliseconds, for Joda-Time to parse it.
                                DateTime licenseEnd = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").parseDateTime(expDate);

                                Log.d(logTag, ">>>>>>>>>>>>>> LOGIN SUCCESS");
                                Log.d(logTag, ">>>>>>>>>>>>>> UID: " + userId);
                                // The setup is marked pending before DeviceSetup.register runs,
                                // and register sets the flag back to false if any of its three
                                // steps fails.
                                settings.setPendingSetup(true);
                                settings.setEmail(user);
                                settings.setUserId(userId);
                                settings.setPassword(password);
                                Log.d(logTag, ">>>>>>>>>>>>>> PASSWORD SAVED");
                                String token = jsonResponse.getString("pwdtoken");
                                settings.setToken(token);
                                long lastChange = jsonResponse.getLong("pwdchange");
                                settings.setPasswordChange(lastChange);

                                licenseStore.applyLicense(license, licenseEnd, 1);

                                Log.d(logTag, ">>>>>>>>>>>>>> TOKEN SAVED");

                                // This call needs the user id and token saved just above, because
                                // register reads them back from settings. Its errors are keyed 1
                                // for time zone, 2 for registration and 3 for license. SparseArray
                                // iterates keys in ascending order, so when registration and
                                // license both fail the message becomes "Error Register
                                // device\nError getting license\n".
                                SparseArray<String> errors = deviceSetup.register(settings.getApplicationMode(), user, password);
                                if (errors.size() == 0) {
                                    // Device status and the first-start flag change only when all
                                    // three setup steps succeed; otherwise a later login repeats
                                    // the whole setup.
                                    settings.setDeviceStatus(1);
                                    settings.setFirstTimeStart(false);
                                    loggedIn = true;
                                } else {
                                    for (int i = 0; i < errors.size(); i++) {
                                        errorMessage += errors.valueAt(i) + "\n";
                                        Log.d(logTag, "!!!!!!!!!!!! ERROR: " + errors.keyAt(i) + ": " + errors.valueAt(i));
                                    }
                                    failed = true;
                                }
                                break;
                            case "fail":
                                JSONArray errorsArray = jsonResponse.getJSONArray("errors");
                                for (int i = 0; i < errorsArray.length(); i++) {
                                    errorMessage += getErrorText(errorsArray.getJSONObject(i).getInt("error"));
                                }
                                failed = true;
                                break;
                            case "network":
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                            default:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failed = true;
                        errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            } else {
                failed = true;
                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_internet);
            }
            return null;
        }

        void openRegisterDevice() {

            RegisterDeviceFragment registerDeviceFragment = new RegisterDeviceFragment();
            ((FragmentNavigator) getActivity()).showFragment(registerDeviceFragment, true);
        }

        /**
         * Executed on UI thread
         *
         * @param result Log in result
         */
        protected void finishLogin(String result) {

            // The buttons and spinner are restored before the outcome is checked, so they come
            // back after both failure and success.
            super.onPostExecute(result);
            setButtonsEnabled(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A failure shows all the collected text in one dialog and keeps the user on this
            // screen. loggedIn is true only when device setup reported no errors.
            if (failed) {
                String errorTitle = (String) getContext().getResources().getText(R.string.error_title);
                SettingsHelper.showInfoDialog(getContext(), errorTitle, errorMessage);
            } else if (loggedIn) {
                routeAfterLogin();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return performLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            finishLogin((String) result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            setButtonsEnabled(false);
            progressDialog = ProgressDialog.show(getContext(), getString(R.string.fragment_login_progress_dialog_title),
                    getString(R.string.fragment_login_progress_dialog_connecting));

            // Cancelling only dismisses the spinner; the task keeps running, and finishLogin still
            // shows errors or routes the user.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        public void onLicenseChecked(boolean needLogin) {

        }
    }
}
