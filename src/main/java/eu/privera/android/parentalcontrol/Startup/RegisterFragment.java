package eu.privera.android.parentalcontrol.Startup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.License.LicenseCallback;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment with registration form for adding new user
 */
public class RegisterFragment extends Fragment {

	//private variables
    private final String tag = getClass().getSimpleName(); // class name used for logging
    private EditText firstname, lastname; // user first name and last name
    private EditText email1, email2; // user emails
    private EditText password1, password2; // user passwords
    private Button registerButton;
    private Button cancelButton;
    /**
     * Always sent as "true" from the register button; the server receives it as the last
     * parameter.
     */
    private String register; // switch for registering new user
    private ParentalSettings settings; // application settings
    private ServerRequests server; // server manager
    private DeviceSetup deviceSetup; // registers the device, its time zone and licence
    private LicenseController license; // object for work with licence

	/**
	 * Open home fragment depending on user application mode
     */
    private void openHome()
    {
        Log.d(tag, "*-*-*-*-*-*-* APP mode: " + settings.getApplicationMode());
        // Mode 1 opens the child-device list; every other mode goes on to the device registration
        // fragment.
        if(settings.getApplicationMode() == 1){
            startActivity(new Intent(getContext(), SelectChildDeviceActivity.class));
        } else {
            openRegisterDevice();
        }
    }

    /**
     * Create view of the fragment
     * @param inflater fragment inflater
     * @param container container of the fragments
     * @param savedInstanceState
     * @return view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is not attached here; the container is only used for layout parameters.
        View view = inflater.inflate(R.layout.fragment_startup_register, container, false);
        // bind variables
        this.firstname = (EditText) view.findViewById(R.id.fragment_register_edit_first_name);
        this.lastname = (EditText) view.findViewById(R.id.fragment_register_edit_last_name);
        this.email1 = (EditText) view.findViewById(R.id.fragment_register_edit_email1);
        this.email2 = (EditText) view.findViewById(R.id.fragment_register_edit_email2);
        this.password1 = (EditText) view.findViewById(R.id.fragment_register_edit_password1);
        this.password2 = (EditText) view.findViewById(R.id.fragment_register_edit_password2);
        this.registerButton = (Button) view.findViewById(R.id.fragment_register_button_register);
        this.registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String first = firstname.getText().toString();
                String last = lastname.getText().toString();
                String mail1 = email1.getText().toString();
                String mail2 = email2.getText().toString();
                String pass1 = password1.getText().toString();
                String pass2 = password2.getText().toString();
                // The order of this array must match the indexes read in performRegistration: 0
                // first name, 1 last name, 2 and 3 emails, 4 and 5 passwords, 6 the flag.
                register = "true";
                new RegisterTask().execute(new String[]{first, last, mail1, mail2, pass1, pass2, register});
            }
        });
        this.cancelButton = (Button) view.findViewById(R.id.fragment_register_button_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openCancel();
            }
        });
        return view;
    }

    /**
     * Open Login fragment, when user click canel button
     */
    public void openCancel(){
        LoginFragment fragment = new LoginFragment();
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(fragment, true);
    }

    /**
     * Open fragment for naming this device, when registration is successful
     */
    public void openRegisterDevice(){
        RegisterDeviceFragment fragment = new RegisterDeviceFragment();
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(fragment, true);
    }

	/**
	 * Initialize application settings and objects for work with server, validation and license
     */
    @Override
    public void onCreate(Bundle onSavedInstanceState)
    {
        // Settings, server, device setup and license helper are created once for the fragment and
        // used by the background task.
        super.onCreate(onSavedInstanceState);
        settings = ParentalSettings.getInstance(getContext());
        server = new ServerRequests(getContext());
        deviceSetup = new DeviceSetup(getContext());
        license = new LicenseController(getContext());
    }

	/**
	 * Set button state
     */
    void setButtonsEnabled(boolean state)
    {
        // The buttons may not exist yet if the view was not created, so each one is checked before
        // use.
        if (registerButton != null) {
            registerButton.setEnabled(state);
        }
        if (cancelButton != null) {
            cancelButton.setEnabled(state);
        }
    }

	/**
	 * Task for multithread register new user on server
     */
    private class RegisterTask extends AsyncTask implements LicenseCallback
	{
        ProgressDialog progressDialog; // dialog to wait register and license check to complete
        private boolean hasError = false; // error during register
        private String errorMessage = ""; // error message for user
        private boolean registered = false; // account and device set up, home opens on the UI thread

        /**
         * get error message by error code
         * @param code error code
         * @return error message, empty if error code is unknown
         */
        private String getErrorMessage(int code){
            String message = "";
            // Codes outside 1 to 10 give an empty string and add nothing to the joined message.
            switch(code){
                case 1:
                    message = getString(R.string.fragment_register_java_dialog_message_error_email_exist) + "\n";
                    break;
                case 2:
                    message = getString(R.string.fragment_register_java_dialog_message_error_email) + "\n";
                    break;
                case 3:
                    message = getString(R.string.fragment_register_java_dialog_message_error_firstname_length) + "\n";
                    break;
                case 4:
                    message = getString(R.string.fragment_register_java_dialog_message_error_firstname_characters) + "\n";
                    break;
                case 5:
                    message = getString(R.string.fragment_register_java_dialog_message_error_lastname_length) + "\n";
                    break;
                case 6:
                    message = getString(R.string.fragment_register_java_dialog_message_error_lastname_characters) + "\n";
                    break;
                case 7:
                    message = getString(R.string.fragment_register_java_dialog_message_error_password_length) + "\n";
                    break;
                case 8:
                    message = getString(R.string.fragment_register_java_dialog_message_error_password_characters) + "\n";
                    break;
                case 9:
                    message = getString(R.string.fragment_register_java_dialog_message_error_email1_email2_diff) + "\n";
                    break;
                case 10:
                    message = getString(R.string.fragment_register_java_dialog_message_error_password1_password2_diff) + "\n";
                    break;
            }
            return message;
        }

		/**
		 * Task for multithread register new user on server
         * @param params user information parameters
         * @return null
         */
        protected String performRegistration(String... params)
        {
            int i;
            String firstName = params[0];
            String lastName = params[1];
            String email1 = params[2];
            String email2 = params[3];
            String password1 = params[4];
            String password2 = params[5];
            String regFlag = params[6];
            // Without a connection no request is sent and only the internet error is shown.
            if (server.isOnline()) {
                JSONObject serverReply = server.register(firstName, lastName, email1, email2, password1, password2, regFlag);
                if (serverReply == null)
                {
                    Log.d(tag, ">>>>>>>>>>>>>> JSON replay null");
                    hasError = true;
                    errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                } else
                {
                    try
                    {
                        String info = serverReply.getString("info");
                        switch(info){
                            case "success":
                                long user_id = serverReply.getLong("uid");
                                int licenseType = serverReply.getInt("license");
                                // The license end must arrive in the form "yyyy-MM-dd
                                // HH:mm:ss.SSS", for example "2020-01-31 23:59:59.000"; any other
                                // form throws before anything below is saved.
                                DateTime licenseEnd = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").parseDateTime(serverReply.getString("licenseEnd"));

                                Log.d(tag, ">>>>>>>>>>>>>> SUCCESS");
                                Log.d(tag, ">>>>>>>>>>>>>> UID: " + user_id);

                                // The account is saved before local device setup runs, so it stays
                                // stored even if that setup reports errors.
                                settings.setPendingSetup(true);
                                settings.setEmail(email1);
                                settings.setUserId(user_id);
                                settings.setPassword(password1);
                                // The license is applied with the type and end date from the reply
                                // and the fixed value 1.
                                license.applyLicense(licenseType, licenseEnd, 1);
                                String token = serverReply.getString("pwdtoken");
                                settings.setToken(token);
                                long pwdChangeTimestamp = serverReply.getLong("pwdchange");
                                settings.setPasswordChange(pwdChangeTimestamp);

                                // Local setup is checked with the mode already stored, the first
                                // email and the first password.
                                SparseArray<String> errors = deviceSetup.register(settings.getApplicationMode(), email1, password1);
                                if(errors.size() == 0)
                                {
                                    // Device status 1 and the first-start flag are set only when
                                    // local setup reports no errors.
                                    settings.setDeviceStatus(1);
                                    settings.setFirstTimeStart(false);
                                    // Home opens in showResult, on the UI thread
                                    registered = true;
                                } else {
                                    // Every error found is shown, one per line.
                                    for (i = 0; i < errors.size(); i++) {
                                        String message = errors.valueAt(i);
                                        Log.d(tag, "!!!!!!!!!!!! ERROR: " + errors.keyAt(i) + ": " + errors.valueAt(i));
                                        hasError = true;
                                        errorMessage += message + "\n";
                                    }
                                }
                                break;
                            case "fail":
                                JSONArray jsonErrors = serverReply.getJSONArray("errors");
                                for(i = 0; i < jsonErrors.length(); i++){
                                    int code = jsonErrors.getJSONObject(i).getInt("error");
                                    // Messages are appended, so several server errors appear
                                    // together, one per line.
                                    errorMessage += getErrorMessage(code);
                                }
                                hasError = true;
                                // A refused registration clears the pending setup flag set by an
                                // earlier success.
                                settings.setPendingSetup(false);
                                break;
                            case "network":
                                Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                                hasError = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                            default:
                                Log.e(tag, ">>>>>>>>>>>>>> SERVER DOWN");
                                hasError = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                        }
                    } catch (JSONException e)
                    {
                        // A reply that cannot be read is shown as the server being down.
                        e.printStackTrace();
                        hasError = true;
                        errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            } else {
                hasError = true;
                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_internet);
            }
            // The result is always null; the outcome is carried only by hasError and errorMessage.
            return null;
        }

		/**
		 * show result to the user
		 * @param result result of the register and license check
		 */
        protected void showResult(String result)
        {
            // The buttons are enabled again on every outcome, including after an error.
            super.onPostExecute(result);
            setButtonsEnabled(true);
            // The dialog may already be closed by the user because it can be cancelled, so it is
            // checked first.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (hasError)
            {
                // create dialog variables
                String title = (String) getContext().getResources().getText(R.string.error_title);
                SettingsHelper.showInfoDialog(getContext(), title, errorMessage);
            } else if (registered) {
                // Open home activity
                openHome();
            }
        }

        /**
         * perform register and license check in background
         * @return null
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // The execute call passes a String array, so this cast holds as long as that call is
            // not changed.
            return performRegistration((String[]) params);
        }

		/**
		 * Show result on device screen
         * @param o result of the background task
         */
        @Override
        protected void onPostExecute(Object o)
        {
            showResult((String) o);
        }

        /**
         * Call before the task runs and create pending dialog, so user wait
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The buttons are disabled before the dialog opens, so a second tap cannot start
            // another task.
            setButtonsEnabled(false);
            String pd_title = getString(R.string.fragment_login_progress_dialog_title);
            String pd_text = getString(R.string.fragment_login_progress_dialog_connecting);
            progressDialog = ProgressDialog.show(getContext(), pd_title, pd_text);
            // Cancelling only closes the dialog; the background request keeps running.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        /**
         * LicenseCallback
         * @param state result of license check
         */
        @Override
        public void onLicenseChecked(boolean state)
        {}
	}

}
