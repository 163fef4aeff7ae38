/*
 * Asks the parent to confirm disabling a child device and then sends that request to the server.
 * The device id and name come from the arguments. Confirming runs DisableDeviceTask: onPreExecute
 * shows a spinner and resets passwordValid, doInBackground calls the server and records failed and
 * errorMessage from the reply, and onPostExecute shows the outcome. A success dialog leads back to
 * SelectChildDeviceActivity. An error leaves the user here, and a "password" reply opens
 * UpdatePasswordActivity instead. Back and Cancel return to ChildAdvanceSettingsFragment.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisableDeviceFragment extends Fragment
{
    /**
     * Tag is the class's simple name, used for every log line here, including those written from
     * the background task.
     */
    private final String logTag = this.getClass().getSimpleName();
    private ParentalSettings settings;
    private ServerRequests client;
    /**
     * Stays -1 and the name stays empty when no "DeviceId" argument was given; the request is then
     * sent with id -1.
     */
    private long deviceId = -1;
    private String deviceName = "";
    /**
     * Shared between the task and the fragment: set true before each request and false only when
     * the server answers "password".
     */
    private boolean passwordValid;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate (R.layout.fragment_parent_child_disable_device, container, false);
        TextView message = (TextView) view.findViewById (R.id.fragment_parent_child_disable_device_message);
        Button disableButton = (Button) view.findViewById (R.id.fragment_parent_child_disable_device_disable_button);
        Button cancelButton = (Button) view.findViewById (R.id.fragment_parent_child_disable_device_cancel_button);

        String messageStart = this.getString (R.string.fragment_parent_child_disable_device_message1);
        String messageEnd = this.getString (R.string.fragment_parent_child_disable_device_message2);
        // Device name placed between the two localized halves with single spaces; an empty name
        // leaves two spaces side by side.
        message.setText (messageStart + " " + this.deviceName + " " + messageEnd);
        disableButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // Arguments are read by position in deleteDevice: email, password, token, then the
                // device id as a decimal string.
                new DisableDeviceTask ().execute (DisableDeviceFragment.this.settings.getEmail (), DisableDeviceFragment.this.settings.getPassword (),
                                                  DisableDeviceFragment.this.settings.getToken (), Long.toString (DisableDeviceFragment
                                                                                                                   .this.deviceId));
            }
        });

        cancelButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                goBack ();
            }
        });

        return view;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP finishes the activities above an existing
     * SelectChildDeviceActivity and hands it the intent, instead of stacking a new copy.
     */
    void returnToSelectDevice ()
    {
        Intent intent = new Intent (getActivity (), SelectChildDeviceActivity.class);
        intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity (intent);
    }

    /**
     * Used by the Cancel button and the back key; it always shows a new
     * ChildAdvanceSettingsFragment.
     */
    public void goBack ()
    {
        ChildAdvanceSettingsFragment resultFragment = new ChildAdvanceSettingsFragment ();
        ((FragmentNavigator) this.getActivity ()).showFragment (resultFragment);
    }

    // Loads the settings and the device passed in the arguments.
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        this.settings = ParentalSettings.getInstance (this.getContext ());
        this.client = new ServerRequests (this.getContext ());

        Bundle args = this.getArguments ();
        // The name is read only when the id key exists, so both keep their defaults together.
        if ((args != null) && (args.containsKey ("DeviceId")))
        {
            this.deviceId = this.getArguments ().getLong ("DeviceId");
            this.deviceName = this.getArguments ().getString ("DeviceName");
        }
    }

    // Makes the back key return to the advanced settings.
    @Override
    public void onResume ()
    {
        super.onResume ();

        // Focus is needed so the root view's key listener receives the Back key.
        this.getView ().setFocusableInTouchMode (true);
        this.getView ().requestFocus ();

        this.getView ().setOnKeyListener (new View.OnKeyListener ()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                boolean result = true;

                // Only the key-up of Back is consumed, so one press navigates once.
                if ((event.getAction () == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK))
                {
                    goBack ();
                }
                else
                {
                    result = false;
                }

                return (result);
            }
        });
    }

    /**
     * Used only for the success result; its OK button also leaves for device selection, while
     * errors go through SettingsHelper's dialog and keep this screen.
     */
    private void showInfoDialog (String title, String message)
    {
        final Dialog dialog = new Dialog (this.getActivity ());
        dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        dialog.setCancelable (false);
        dialog.setContentView (R.layout.dialog_info);

        ImageView icon = (ImageView) dialog.findViewById (R.id.dialog_info_icon);
        TitleTextView titleView = (TitleTextView) dialog.findViewById (R.id.dialog_info_title);
        TextView messageView = (TextView) dialog.findViewById (R.id.dialog_info_message);
        Button okBtn = (Button) dialog.findViewById (R.id.dialog_info_button);
        icon.setImageResource (R.drawable.danger_icon);
        titleView.setText (title);
        messageView.setText (message);
        messageView.setPadding (10, 3, 10, 3);

        okBtn.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                dialog.dismiss ();
                returnToSelectDevice ();
            }
        });

        Log.d (this.logTag, "@@@@@@@@@@@@@@@ Showing alert dialog: " + message);

        dialog.show ();
    }

    /**
     * Each click runs a new task; failed and errorMessage belong to that one run, while
     * passwordValid lives on the fragment.
     */
    private class DisableDeviceTask extends AsyncTask<String, Void, Void>
    {
        private ProgressDialog progressDialog;
        private boolean failed = false;
        private String errorMessage = "";

        /**
         * Maps a server error code to a line ending in a newline; codes other than 1 and 2 give an
         * empty string.
         */
        private String getErrorMessage (int errorCode)
        {
            String result = "";

            switch (errorCode)
            {
                case 2:
                    result = DisableDeviceFragment.this.getString (R.string.message_error_update_deldev_incorrect_credentials) + "\n";
                    break;

                case 1:
                    result = DisableDeviceFragment.this.getString (R.string.message_error_update_deldev_error_db) + "\n";
                    break;

                default:
                    break;
            }

            return (result);
        }

        /**
         * Runs on the background thread; params must hold email, password, token and a decimal
         * device id, in that order, or parseLong throws.
         */
        protected Void deleteDevice (String... params)
        {
            String email = params[0];
            String password = params[1];
            String token = params[2];
            String devId = params[3];

            JSONObject reply;

            // When offline no request is sent and only the internet error is recorded.
            if (DisableDeviceFragment.this.client.isOnline ())
            {
                reply = DisableDeviceFragment.this.client.disableDevice (email, password, token, Long.parseLong (devId), 0);
                // A null reply is treated like the server being down.
                if (reply == null)
                {
                    Log.d (logTag, ">>>>>>>>>>>>>> JSON replay null");
                    this.failed = true;
                    this.errorMessage = getContext ().getString (R.string.fragment_login_java_dialog_message_error_server_down);
                }
                else
                {
                    try
                    {
                        String info = reply.getString ("info");
                        // Only "success" and "password" leave failed false; "network" and any
                        // unknown value record the server-down message.
                        switch (info)
                        {
                            case "success":
                                Log.d (logTag, ">>>>>>>>>>>>>> Delete DEVICE SUCCESS: " + devId);
                                this.failed = false;
                                break;

                            case "password":
                                Log.d (logTag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
                                // The device is not disabled: only the password screen opens.
                                passwordValid = false;
                                break;

                            case "network":
                                Log.d (logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                this.failed = true;
                                this.errorMessage = getContext ().getString (R.string.fragment_login_java_dialog_message_error_server_down);
                                break;

                            case "fail":
                                // Messages build up in the order of the errors; for example codes
                                // 2 then 1 give the credentials line followed by the database
                                // line.
                                JSONArray errors = reply.getJSONArray ("errors");
                                for (int i = 0; i < errors.length (); i++)
                                {
                                    JSONObject error = errors.getJSONObject (i);
                                    int errorCode = error.getInt ("error");
                                    this.errorMessage += getErrorMessage (errorCode);
                                }
                                this.failed = true;
                                break;

                            default:
                                Log.d (logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                this.failed = true;
                                this.errorMessage = getContext ().getString (R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed reply is shown as the server being down.
                        e.printStackTrace ();
                        this.failed = true;
                        this.errorMessage = getContext ().getString (R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            }
            else
            {
                this.failed = true;
                this.errorMessage = getContext ().getString (R.string.fragment_login_java_dialog_message_error_internet);
            }

            return (null);
        }

        /**
         * Runs on the UI thread through onPostExecute and closes the spinner before any further
         * screen or dialog appears.
         */
        protected void showResult (Void result)
        {
            super.onPostExecute (result);
            // The spinner is cancelable, so the user may already have closed it; the check skips
            // dismissing it twice.
            if ((this.progressDialog != null) && (this.progressDialog.isShowing ()))
            {
                this.progressDialog.dismiss ();
                this.progressDialog = null;
            }
            // After a "password" reply only this activity opens; no result dialog is shown.
            if (DisableDeviceFragment.this.passwordValid == false)
            {
                Intent intent = new Intent (getContext (), UpdatePasswordActivity.class);
                startActivity (intent);
            }

            // Errors take priority over the success dialog, and the error dialog offers no route
            // back to device selection.
            if (this.failed)
            {
                String title = (String) DisableDeviceFragment.this.getContext ().getResources ().getText (R.string.error_title);
                SettingsHelper.showInfoDialog (DisableDeviceFragment.this.getContext (), title, this.errorMessage);
            }
            else if (DisableDeviceFragment.this.passwordValid)
            {
                // Reached only when nothing failed and the password was accepted, that is, after a
                // "success" reply.
                String title = (String) DisableDeviceFragment.this.getContext ().getResources ().getText (R.string.success_title);
                String message = DisableDeviceFragment.this.getString (R.string.fragment_parent_child_disable_device_disable_message);
                DisableDeviceFragment.this.showInfoDialog (title, message);
            }
        }

        /**
         * Delegates to deleteDevice; the return value is always null and carries no result.
         */
        @Override
        protected Void doInBackground (String... params)
        {
            return (this.deleteDevice (params));
        }

        /**
         * The result is passed through the task's own fields, so this only hands over to
         * showResult.
         */
        @Override
        protected void onPostExecute (Void result)
        {
            this.showResult (result);
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            String title = DisableDeviceFragment.this.getString (R.string.fragment_login_progress_dialog_title);
            String message = DisableDeviceFragment.this.getString (R.string.fragment_login_progress_dialog_connecting);
            this.progressDialog = ProgressDialog.show (DisableDeviceFragment.this.getContext (), title, message);
            this.progressDialog.setCancelable (true);
            this.progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
            // Reset before every request; otherwise a "password" reply from an earlier run would
            // open the password screen again.
            DisableDeviceFragment.this.passwordValid = true;
        }
    }
}
