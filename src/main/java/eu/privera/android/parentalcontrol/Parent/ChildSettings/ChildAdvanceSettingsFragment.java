/*
 * Shows the advanced settings for one child device: a sound-lock switch and a short menu list. The
 * switch reads and writes the shared ChildSettingsStore singleton and asks a SettingsUploader to
 * push the change for the store's current device id. The menu rows come from SettingsMenu. Row id
 * 1 opens a rename dialog whose OK button starts UpdateDeviceNameTask with the parent credentials
 * from ParentalSettings; row id 2 opens DisableDeviceFragment. Screen changes go through the host
 * activity, which must implement FragmentNavigator. The hardware back key returns to the device's
 * ChildSettingsFragment.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildAdvanceSettingsFragment extends Fragment {

    /**
     * Uses the runtime class's simple name, so log lines carry this fragment's name.
     */
    private final String logTag = getClass().getSimpleName();

    private ServerRequests serverClient;
    /**
     * Shared singleton that holds the selected device's id, name and sound-lock flag; the back
     * key, the menu and the rename task all read the device id from here.
     */
    private ChildSettingsStore childState;
    /**
     * Built once in onCreate and reused for every switch toggle.
     */
    private SettingsUploader soundSettingsSync;
    private ParentalSettings settings;
    private SwitchCompat soundSwitch;
    private TextView soundLabel;
    /**
     * Shared by the fragment and UpdateDeviceNameTask: onPreExecute sets it to true, the
     * background step clears it when the server answers "password", and finishUpdate reads it on
     * the UI thread.
     */
    private boolean passwordValid;

    /**
     * Captured in onCreate and later used by the rename dialog and the task's result handling,
     * including after the view has been rebuilt.
     */
    private Context context;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; any data
     * has to travel in arguments, not through constructor parameters.
     */
    public ChildAdvanceSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_parent_child_advance_settings, container, false);
        // The list gets its rows from SettingsAdapter, which loads the menu items once when it is
        // constructed here.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_parent_child_advance_settings_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The switch and its label are kept in fields because bindSoundSwitch and updateSoundLabel
        // change them on every resume and every toggle.
        soundSwitch = (SwitchCompat) view.findViewById(R.id.fragment_parent_child_advance_settings_sound_switch);
        soundLabel = (TextView) view.findViewById(R.id.fragment_parent_child_advance_settings_sound_switch_label);

        SettingsAdapter adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Open settings fragment for specific device
     * @param devId Id of device
     */
    public void openDeviceFragment(long devId) {
        // Open ChildSettingsFragment for specific device
        Fragment fragment = new ChildSettingsFragment();
        Bundle cargs = new Bundle();
        // Uses the same "DeviceId" key that ChildSettingsActivity puts in the arguments of its
        // first fragment.
        cargs.putLong("DeviceId", devId);
        fragment.setArguments(cargs);

        // The cast throws ClassCastException if the host activity does not implement
        // FragmentNavigator; ChildSettingsActivity does, and it replaces the whole container with
        // the new fragment.
        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(fragment);
    }

    /**
     * Opens DisableDeviceFragment with the device id and name.
     */
    public void openDisableDeviceFragment(long devId, String devName) {
        // Open DisableDeviceFragment for specific device
        DisableDeviceFragment fragment = new DisableDeviceFragment();
        Bundle cargs = new Bundle();
        // The name is passed together with the id, so DisableDeviceFragment gets both without
        // reading the store.
        cargs.putLong("DeviceId", devId);
        cargs.putString("DeviceName", devName);
        fragment.setArguments(cargs);

        FragmentNavigator navigator = (FragmentNavigator) getActivity();
        navigator.showFragment(fragment);
    }

    /**
     * Called after a successful rename. With CLEAR_TOP plus SINGLE_TOP, if
     * SelectChildDeviceActivity is already in the task, the activities above it are finished and
     * the existing instance gets the intent instead of a new copy being started.
     */
    void openSelectDevice() {
        Intent intentSettings = new Intent(getActivity(), SelectChildDeviceActivity.class);
        intentSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSettings);
    }


    // ##############################################
    // ###### Life cycle ######
    // ##############################################

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext is valid here because onCreate runs after the fragment is attached.
        context = getContext();
        settings = ParentalSettings.getInstance(context);
        childState = ChildSettingsStore.getInstance();
        soundSettingsSync = new SettingsUploader(getContext());

        // Used by the rename task on its worker thread for the online check and the rename
        // request.
        serverClient = new ServerRequests(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch is rebound on every resume, so it shows the store's current value whenever
        // the screen comes back.
        bindSoundSwitch();

        /*
        * Just to be paranoid about focusable
        */
        getView().setFocusableInTouchMode(true);
        // solve focus problem for hardware buttons
        getView().requestFocus();
        // The view must have focus to receive key events, which is why focus is requested just
        // before this. One press delivers both ACTION_DOWN and ACTION_UP; only the up event of
        // BACK is consumed, so a press navigates once. Every other key returns false and falls
        // through to normal handling.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP)
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // return to normal menu
                        openDeviceFragment(childState.getDeviceId());
                        return true;
                    }

                return false;
            }
        });
    }

    private void bindSoundSwitch() {
        // The checked state and the label both come from the store, so they match the value last
        // saved for this device.
        soundSwitch.setChecked(childState.isSoundLock());
        updateSoundLabel(childState.isSoundLock());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The store is written first, then the label, then the upload is triggered for the
                // current device id. Each toggle triggers its own upload.
                childState.setSoundLock(isChecked);
                updateSoundLabel(isChecked);
                soundSettingsSync.triggerUpdate(true, childState.getDeviceId());

            }
        });
    }

    // ##############################################
    // ###### DEVICE NAME UPDATE ######
    // ##############################################

    private class UpdateDeviceNameTask extends AsyncTask<String, Void, Void> { // <MyParams, Progress, Result>
        /**
         * The task takes five strings in a fixed order: email, password, token, device id, new
         * name. onPreExecute shows this dialog, doInBackground runs updateDeviceName, and
         * onPostExecute runs finishUpdate.
         */
        private ProgressDialog progressDialog;
        /**
         * Each run uses a new task instance, so both fields start fresh. A "fail" reply appends to
         * errorMessage; the other error paths replace it.
         */
        private boolean failed = false;
        private String errorMessage = "";

        /**
         * Convert error code from server to human string message
         *
         * @param error Received error code
         * @return Human read string
         */
        private String errorMessageFor(int error) {
            // Maps codes 1 to 4 to strings that each end in a newline, so several errors stack one
            // per line. For example, errors [3, 4] give the too-long line followed by the
            // too-short line. Any other code returns an empty string and adds nothing.
            String text = "";
            switch (error) {
                case 1:
                    text = getString(R.string.message_error_update_devname_error_db) + "\n";
                    break;
                case 2:
                    text = getString(R.string.message_error_update_devname_incorrect_credentials) + "\n";
                    break;
                case 3:
                    text = getString(R.string.message_error_update_devname_name_to_long) + "\n";
                    break;
                case 4:
                    text = getString(R.string.message_error_update_devname_name_to_short) + "\n";
                    break;
            }

            return text;
        }

        /*********************************************/
        /*** UPDATE CONNECTION TO SERVER **************/
        /*********************************************/
        protected Void updateDeviceName(String... params) {
            // The device id arrives as String.valueOf of a long and is parsed back with
            // Long.parseLong for the request.
            String email = params[0];
            String password = params[1];
            String token = params[2];
            String deviceId = params[3];
            String newDeviceName = params[4];

            // When there is no connection, the request is skipped and only the internet error is
            // set.
            if (serverClient.isOnline()) {
                JSONObject jsonRequeestResult = serverClient.renameDevice(email, password, token,
                        Long.parseLong(deviceId), newDeviceName);

                // Case where server returned no valid JSON
                if (jsonRequeestResult == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    failed = true;
                    errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);

                } else {
                    try {
                        // The "info" field picks the outcome. If it is missing, getString throws
                        // JSONException, and that is handled like a malformed reply.
                        switch (jsonRequeestResult.getString("info")) {
                            case "success":
                                Log.d(logTag, ">>>>>>>>>>>>>> Update DEV NAME SUCCESS");
                                failed = false;
                                break;
                            case "password":
                                // failed stays false on this path, so finishUpdate shows no error
                                // dialog; it only opens the password update screen.
                                Log.d(logTag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
                                // The name is not changed: only the password screen opens.
                                passwordValid = false;
                                break;
                            case "fail":
                                // Every entry in "errors" adds its own line to the message through
                                // errorMessageFor.
                                JSONArray errors = jsonRequeestResult.getJSONArray("errors");
                                for (int index = 0; index < errors.length(); index++) {
                                    JSONObject object = errors.getJSONObject(index);
                                    int errorCode = object.getInt("error");
                                    errorMessage += errorMessageFor(errorCode);
                                }
                                failed = true;
                                break;
                            case "network":
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                            // Any unrecognised "info" value is reported the same way as "network".
                            default:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                failed = true;
                                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed reply is shown as the server being down.
                        e.printStackTrace();
                        failed = true;
                        errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_server_down);
                    }
                }
            } else {
                // Internet not available
                failed = true;
                errorMessage = getContext().getString(R.string.fragment_login_java_dialog_message_error_internet);
            }

            return null;
        }

        /*********************************************/
        /***UPDATE RESULT (MAIN UI THREAD) *********/
        /*********************************************/
        protected void finishUpdate(Void result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the isAdded check, so it also goes away when the
            // fragment is no longer attached.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Once the user has left this screen, the reply no longer leads anywhere.
            if (!isAdded()) {
                return;
            }

            // This is checked before failed. On the "password" path failed is false and
            // passwordValid is false, so only the password screen opens and device selection is
            // skipped.
            if (!passwordValid) {
                Intent intent = new Intent(context, UpdatePasswordActivity.class);
                startActivity(intent);
            }

            // On success, meaning failed is false and passwordValid is true, the user is sent back
            // to device selection.
            if (failed) {
                SettingsHelper.showInfoDialog(context, (String) context.getResources().getText(R.string.error_title), errorMessage);
            } else if (passwordValid) {
                // send to older activity in hierarchy
                openSelectDevice();
            }

        }

        // ###########################

        @Override
        protected Void doInBackground(String... params) {
            // Runs on a worker thread, so the network call never blocks the UI.
            return updateDeviceName(params);
        }

        @Override
        protected void onPostExecute(Void result) { // run on UI resources, send result to UI
            finishUpdate(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Because the dialog is cancelable, the back key can dismiss it, but the task keeps
            // running and finishUpdate still handles the reply.
            progressDialog = ProgressDialog.show(getContext(),
                    getString(R.string.fragment_login_progress_dialog_title),
                    getString(R.string.fragment_login_progress_dialog_connecting));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The flag lives on the fragment, so it is reset before every run; otherwise a
            // "password" reply from an earlier rename would still be in effect.
            passwordValid = true; // set to false when server reports the password was changed
        }
    }

    // ##############################################
    // ###### MENU ######
    // ##############################################
    // SETTINGS ROW CONTROLLER
    private class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Each holder is its own click listener. setItem is called on every bind, so a recycled
         * row reports the item it currently shows.
         */
        TextView labelView;
        ImageView iconView;
        private SettingItem item;

        public SettingViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView)
                    itemView.findViewById(R.id.list_item_child_settings_label);
            iconView = (ImageView)
                    itemView.findViewById(R.id.list_item_child_settings_icon);
            itemView.setOnClickListener(this);
        }

        void setItem(SettingItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Log.d(logTag, ">>>>>>>>>>>>>>>>> " + item.getId() + " >> " + item.getLabel());
            // Passes the menu item's id on to handleMenuAction, which decides what the row does.
            handleMenuAction(item.getId());

        }
    }

    private class SettingsAdapter extends RecyclerView.Adapter {
        /**
         * The items are fetched once in the constructor; the list does not reload while the
         * adapter exists.
         */
        private SettingsMenu settingsRepository;
        private List<SettingItem> items;

        public SettingsAdapter() {
            settingsRepository = new SettingsMenu(ChildAdvanceSettingsFragment.this.getContext());
            items = settingsRepository.getParentChildAdvanceItems();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SettingViewHolder) holder, position);
        }

        public void bindItem(SettingViewHolder holder, int position) {
            SettingItem item = items.get(position);
            // Looks up a drawable by the item's icon name in this app's package. getIdentifier
            // returns 0 when no drawable has that name.
            int resId = ChildAdvanceSettingsFragment.this.getResources().getIdentifier(item.getIconName(),
                    "drawable", ChildAdvanceSettingsFragment.this.getContext().getPackageName());
            holder.iconView.setImageResource(resId);
            holder.labelView.setText(item.getLabel());
            // Stores the item so a later click on this holder acts on the row it now displays.
            holder.setItem(item);
        }

        public SettingViewHolder createItemHolder(ViewGroup parent, int viewType) {
            LayoutInflater layout = LayoutInflater.from(ChildAdvanceSettingsFragment.this.getActivity());
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params while leaving it to RecyclerView to attach.
            View view = layout.inflate(R.layout.list_item_child_settings, parent, false);
            return new SettingViewHolder(view);
        }
    }

    /**
     * Id 1 opens rename and id 2 opens disable. Any other id does nothing.
     */
    private void handleMenuAction(int id) {
        switch (id) {
            case 1:
                showRenameDialog();
                break;
            case 2:
                openDisableDeviceFragment(childState.getDeviceId(), childState.getDeviceName());
                break;
        }
    }

    private void showRenameDialog() {
        // Inflate prompt layout
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with a null root because the dialog supplies the parent when setView is used.
        View promptView = layoutInflater.inflate(R.layout.dialog_prompt_edit, null);

        // Create Android AlertDialog, using prompt layout
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        // Set Titel
        TextView title = (TextView) promptView.findViewById(R.id.dialog_prompt_edit_title);
        title.setText(R.string.fragment_parent_child_advance_settings_rename_dialog_title);
        // Set Edittext
        final EditText input = (EditText) promptView.findViewById(R.id.dialog_prompt_edit_edittext);

        // setCancelable(false) means only the two buttons close the dialog. The entered text is
        // sent as it is; length limits are reported back by the server as errors 3 and 4.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(R.string.fragment_parent_child_advance_settings_rename_dialog_ok, new
                        DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Start async task to update device name on server
                                UpdateDeviceNameTask updateDeviceName = new UpdateDeviceNameTask();
                                // Credentials and the device id are read at the moment OK is
                                // pressed, so they are the values stored at that time.
                                updateDeviceName.execute(settings.getEmail(), settings.getPassword(),
                                        settings.getToken(), String.valueOf(childState.getDeviceId()),
                                        String.valueOf(input.getText()));
                            }
                        })
                .setNegativeButton(R.string.fragment_parent_child_advance_settings_rename_dialog_cancel, new
                        DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        // Create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void updateSoundLabel(boolean isSoundLocked) {
        if (isSoundLocked) {
            // The label text and colour both follow the lock state: primary text colour when
            // locked, secondary when unlocked.
            soundLabel.setText(R.string.fragment_settings_child_advance_sound_switch_label_enable);
            soundLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.colorPrimaryText));
        } else {
            soundLabel.setText(R.string.fragment_settings_child_advance_sound_switch_label_disable);
            soundLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    R.color.colorSecondaryText));
        }
    }
}
