/*
 * Shows the settings menu for one child device and fills the shared ChildSettingsStore from the
 * server before the menu appears. onCreate fetches the store and the parental config. onCreateView
 * reads the device id from the arguments and starts LoadSettingsTask with the saved email,
 * password and token. Each refreshList builds a fresh adapter and shows either the list or the
 * empty view, depending on whether the store is loaded. The task shows a progress dialog and makes
 * the request off the UI thread; it then resets and refills the store, collects errors in
 * errorMessages, and may open the password update screen. Tapping a row asks the host activity to
 * show the fragment the menu creates for that item.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingItem;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildSettingsFragment extends Fragment {

    /**
     * Tag for all log output of this fragment and its inner classes.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Builds the fragment opened when a row is tapped; the adapter makes its own SettingsMenu for
     * the item list.
     */
    private SettingsMenu settingsRepository;
    /**
     * The process-wide store; refreshList only reads its loaded flag, while LoadSettingsTask
     * resets and refills it.
     */
    private ChildSettingsStore settingsStore;
    private ParentalSettings serverConfig;

    /**
     * Set true in onPreExecute and false only by a "password" reply; onPostExecute checks it to
     * decide whether to open UpdatePasswordActivity.
     */
    private boolean passwordValid;

    /**
     * Messages keyed by error code: server codes from a "fail" reply, 10 when there is no usable
     * reply, 11 when the device is offline; handed to SettingsHelper.showErrors.
     */
    private SparseArray<String> errorMessages;
    /**
     * Kept so onDestroyView can close the task's dialog.
     */
    private LoadSettingsTask loadTask;

    private View rootView;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * Maps the two server error codes known here to a localized line ending in a newline, so
     * several messages can be joined; any other code gives no text.
     */
    private String getErrorMessage(Context context, int errno) {
        String message = "";

        switch (errno) {
            case 1:
                message = context.getString(R.string.app_child_settings_request_message_db_error) + "\n";
                break;
            case 2:
                message = context.getString(R.string.app_child_settings_request_message_incorrect_credentials) + "\n";
                break;
        }

        return message;
    }

    /**
     * Does nothing before onCreateView has inflated the layout. Each call uses a new adapter,
     * which rebuilds the rows from the menu, and visibility follows the store's loaded flag, so
     * the list stays hidden until a reply has filled the store.
     */
    private void refreshList() {
        if (rootView != null) {
            SettingsAdapter settingsAdapter = new SettingsAdapter();
            recyclerView.setAdapter(settingsAdapter);

            if (settingsStore.isLoaded()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_parent_child_settings_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_parent_child_settings_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (TextView) rootView.findViewById(R.id.fragmentlist_parent_child_settings_empty_view);

        Bundle args = this.getArguments();
        if (args != null) {
            // A missing "DeviceId" argument gives 0, which is still sent to the server.
            long deviceId = args.getLong("DeviceId", 0);
            // serverConfig is set in onCreate, which runs before onCreateView.
            String email = serverConfig.getEmail();
            String password = serverConfig.getPassword();
            String token = serverConfig.getToken();
            loadTask = new LoadSettingsTask();
            // The order of these four strings must match the indices read in doInBackground: 0
            // email, 1 password, 2 token, 3 device id.
            loadTask.execute(email, password, token, String.valueOf(deviceId));
        } else {
            Log.d(logTag, "!!!!!!!!!!! ERROR no devid sent");
        }

        // Runs before the reply arrives, so the store's current loaded state decides what shows
        // first; onPostExecute refreshes again.
        refreshList();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsStore = ChildSettingsStore.getInstance();
        serverConfig = ParentalSettings.getInstance(this.getContext());

        this.errorMessages = new SparseArray<>();

        this.settingsRepository = new SettingsMenu(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return to this screen so the list reflects the store as other screens left
        // it.
        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog goes with the view it was opened for.
        if (loadTask != null && loadTask.dialog != null) {
            loadTask.dialog.dismiss();
        }
    }

    /**
     * The host activity must implement FragmentNavigator, otherwise the cast throws
     * ClassCastException.
     */
    private void showFragment(Fragment fragment) {
        ((FragmentNavigator) getActivity()).showFragment(fragment);
    }

    private class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

        private SettingsMenu repository;
        private List<SettingItem> items;

        SettingsAdapter() {
            super();
            repository = new SettingsMenu(getContext());
            // Rows come from the menu's short child item list, read once per adapter.
            items = repository.getChildShortItems();
        }

        public void bindItem(SettingsViewHolder holder, int pos) {
            SettingItem item = items.get(pos);
            String drawableName = item.getIconName();
            // Resolves the icon from its drawable name at run time; getIdentifier returns 0 when
            // no drawable has that name.
            int resourceId = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
            holder.icon.setImageResource(resourceId);
            holder.label.setText(item.getLabel());
            // Stores the item so the click handler knows which row was tapped.
            holder.bind(item);
        }

        public SettingsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_child_settings, parent, false);
            return new SettingsViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position) {
            bindItem(holder, position);
        }
    }

    private class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        ImageView icon;
        private SettingItem item;

        SettingsViewHolder(View view) {
            super(view);

            label = (TextView) view.findViewById(R.id.list_item_child_settings_label);
            icon = (ImageView) view.findViewById(R.id.list_item_child_settings_icon);

            view.setOnClickListener(this);
        }

        void bind(SettingItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Log.d(logTag, ">>>>>>>>>>>>>>>>> " + item.getId() + " >> " + item.getLabel());

            // Creates the fragment for the tapped item's id and lets the host activity show it.
            showFragment(settingsRepository.createParentFragment(item.getId()));

        }
    }

    /**
     * Runs one settings request: onPreExecute on the UI thread, then doInBackground, then
     * onPostExecute back on the UI thread; the fields carry state between these steps.
     */
    private class LoadSettingsTask extends AsyncTask<String, Void, JSONObject> {
        ProgressDialog dialog;
        private ServerRequests sr;
        /**
         * Distinguishes the two null replies: false means the device was offline, true means the
         * request itself gave nothing.
         */
        private boolean online;
        /**
         * Device id string saved in doInBackground for use in applyReply.
         */
        private String devid;

        /**
         * Only the request runs off the UI thread; the reply is applied in onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... strings) {
            devid = strings[3];
            online = sr.isOnline();
            return online ? sr.requestParentChildSettingsNew(strings[0], strings[1], strings[2], devid) : null;
        }

        /**
         * Fills the shared store and errorMessages from the reply, on the UI thread.
         */
        private void applyReply(JSONObject replay) {
            settingsStore = ChildSettingsStore.getInstance();
            // Nothing of the device viewed before stays: without this device's settings the store
            // is empty and not loaded, so the menu stays hidden.
            settingsStore.resetAll();
            if (online) {
                if (replay == null) {
                    Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                    errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
                } else {
                    try {
                        // "info" selects the outcome; if it is missing or not a string, a
                        // JSONException goes to the catch below and the store stays reset and not
                        // loaded.
                        switch (replay.getString("info")) {
                            case "success":
                                JSONObject jsonObject = replay.getJSONObject("settingsChild");
                                String name = replay.getString("devName");
                                // devid came from String.valueOf(long), so parseLong reads back
                                // the same number.
                                settingsStore.setDeviceId(Long.parseLong(devid));
                                settingsStore.loadFromJson(jsonObject);
                                settingsStore.setDeviceName(name);
                                Log.d(logTag, ">>>>>!!!!!!>>>>>>>>> Retrieved JSON for " + settingsStore.getDeviceId() + " <> " + settingsStore.getDeviceName());
                                break;
                            case "noFile":
                                Log.d(logTag, ">>>>>>>>>>>>>> NO JSON FILe");
                                // Empty settings, marked loaded so the menu shows; the name
                                // comes with the reply as it does with stored settings.
                                settingsStore.clearForNewChild();
                                settingsStore.setDeviceId(Long.parseLong(devid));
                                settingsStore.setDeviceName(replay.optString("devName"));
                                break;
                            case "fail":
                                // Every entry in "errors" is stored under its own code, so a
                                // repeated code keeps a single message.
                                JSONArray errors = replay.getJSONArray("errors");
                                int errno = 0;
                                for (int i = 0; i < errors.length(); i++) {
                                    errno = errors.getJSONObject(i).getInt("error");
                                    Log.d(logTag, "!!!!!!!!!!!!!! ERROR - " + getErrorMessage(getContext(), errno));
                                    errorMessages.put(errno, getErrorMessage(getContext(), errno));
                                }
                                break;
                            case "password":
                                Log.d(logTag, "!!!!!!!!!!!!!! Password was changed !!!!!!!!!! ");
                                passwordValid = false;
                                break;
                            // "network" and any unknown info value both count as the server being
                            // down, under key 10.
                            case "network":
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
                                break;
                            default:
                                Log.d(logTag, ">>>>>>>>>>>>>> SERVER DOWN");
                                errorMessages.put(10, getString(R.string.fragment_login_java_dialog_message_error_server_down));
                                break;
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Log.d(logTag, ">>>>>>>>>>>>>> JSON replay null");
                // Offline is recorded under key 11, apart from the server-down key 10.
                errorMessages.put(11, getString(R.string.fragment_login_java_dialog_message_error_internet));
            }
        }

        @Override
        protected void onPostExecute(JSONObject replay) {
            super.onPostExecute(replay);
            // The dialog may already be closed by onDestroyView; clearing the field stops a second
            // dismiss.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            // Once the user has left this menu, its reply no longer counts: the store belongs to
            // the screen shown now.
            if (!isAdded()) {
                return;
            }
            // Runs only while the fragment is attached, so getString and getContext inside
            // applyReply have a context.
            applyReply(replay);
            // passwordValid is reset to true in onPreExecute, so only the "password" case turns it
            // false.
            if (!passwordValid) {
                Intent intent = new Intent(getContext(), UpdatePasswordActivity.class);
                // startActivity needs an attached fragment, which the isAdded check above
                // guarantees.
                startActivity(intent);
            }
            // The errors of this load are shown.
            SettingsHelper.showErrors(getContext(), errorMessages);
            // Redraws the list from the store as filled or reset just now.
            refreshList();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts; because it is cancelable, back closes only the
            // dialog while the request keeps running.
            dialog = ProgressDialog.show(getContext(), getString(R.string.fragment_login_progress_dialog_title), getString(R.string.fragment_login_progress_dialog_connecting));
            dialog.setCancelable(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            passwordValid = true;
            // Created here on the UI thread and then used by doInBackground.
            sr = new ServerRequests(getContext());
        }
    }
}
