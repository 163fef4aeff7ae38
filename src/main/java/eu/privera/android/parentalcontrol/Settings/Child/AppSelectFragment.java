/*
 * Shows the installed apps as a list in which each row picks allow, timer or block, and saves the
 * resulting package lists through InstalledAppsLoader. On each resume the two lists are copied
 * from ParentalSettings, and LoadAppsTask reads the apps on a worker thread before building a new
 * AppAdapter that shares the fragment's apps list. A row click goes from AppViewHolder to
 * onAppOptionChanged, which moves the package between the lists, marks the screen dirty and
 * redraws the rows. The update button removes the default-allowed packages from both lists and
 * saves, and updateMessage shows whether choices are unsaved.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

import java.util.ArrayList;
import java.util.List;

public class AppSelectFragment extends Fragment implements AppOptionListener {

    //------------------------------------------------------------
    // START Private Variables
    //------------------------------------------------------------

    private final String tag = this.getClass().getSimpleName();

    /**
     * Starts true and is cleared only by a finished load or a save; each handled option change
     * sets it again, and updateMessage shows its value.
     */
    private boolean isDirty = true;
    private TextView messageView;
    private Button updateButton;

    private RecyclerView appList;
    private AppAdapter appAdapter;
    private InstalledAppsLoader appLoader;
    /**
     * Set by AppAdapter.setListener after each load; every AppViewHolder reports its clicks
     * through this field.
     */
    private AppOptionListener listener;

    /**
     * Replaced by AppAdapter's constructor and setApps, so the adapter and onAppOptionChanged
     * index the same list.
     */
    private List<AppInfo> apps = null;
    /**
     * Kept so onPause can reach the dialog of the load started last.
     */
    private LoadAppsTask loadTask;

    /**
     * Two lists hold the choices: allowedPackages for allowed apps and blockedPackages for blocked
     * ones; OPTION_TIMER removes a package from both.
     */
    List<String> allowedPackages = null;
    List<String> blockedPackages = null;
    ParentalSettings settings;

    //------------------------------------------------------------
    // END Private Variables
    //------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_child_app_select, container, false);

        messageView = (TextView) fragmentView.findViewById(R.id.fragment_settings_child_app_select_message_textview);
        updateButton = (Button) fragmentView.findViewById(R.id.fragment_settings_child_app_select_update_button);
        appList = (RecyclerView) fragmentView.findViewById(R.id.fragment_settings_child_app_select_apps_recicleview);

        // The loader is built here and used both by the task started in onResume and by the update
        // button; onResume runs after onCreateView.
        appLoader = new InstalledAppsLoader(getContext());

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default-allowed packages are taken out first so they are not written with the
                // choices; e.g. defaults [x] with allowed [x, y] saves allowed as [y].
                removeDefaultAllowed();
                appLoader.saveAccessLists(allowedPackages, blockedPackages);
                // After a save the shown state matches the stored one, so the message turns clean
                // until the next change.
                isDirty = false;
                updateMessage();
            }
        });

        return fragmentView;
    }

    /**
     * Keys everything on the package at apps[appItemIndex] and keeps it in at most one list.
     * Example: allowed [a], blocked [b], then BLOCK on a gives blocked [b, a] and allowed [].
     */
    @Override
    public void onAppOptionChanged(int appItemIndex, int setting) {
        switch (setting) {
            case AppViewHolder.OPTION_ALLOW:
                // The contains check keeps a package from being added twice when the same option
                // is clicked again.
                if (!allowedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    allowedPackages.add(apps.get(appItemIndex).getPackageName());
                }
                if (blockedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    blockedPackages.remove(apps.get(appItemIndex).getPackageName());
                }
                isDirty = true;
                Log.d(tag, "???????? Case 1 for: " + apps.get(appItemIndex).getPackageName() + " at position: " + appItemIndex);
                break;
            // Timer leaves the package in neither list.
            case AppViewHolder.OPTION_TIMER:
                if (allowedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    allowedPackages.remove(apps.get(appItemIndex).getPackageName());
                }
                if (blockedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    blockedPackages.remove(apps.get(appItemIndex).getPackageName());
                }
                isDirty = true;
                Log.d(tag, "???????? Case 2 for: " + apps.get(appItemIndex).getPackageName() + " at position: " + appItemIndex);
                break;
            case AppViewHolder.OPTION_BLOCK:
                if (!blockedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    blockedPackages.add(apps.get(appItemIndex).getPackageName());
                }
                if (allowedPackages.contains(apps.get(appItemIndex).getPackageName())) {
                    allowedPackages.remove(apps.get(appItemIndex).getPackageName());
                }
                isDirty = true;
                Log.d(tag, "???????? Case 3 for: " + apps.get(appItemIndex).getPackageName() + " at position: " + appItemIndex);
                break;
            default:
                //Should not be happening!
        }
        updateMessage();
        // bind picks the checked radio button from this status, so it must be set before
        // notifyDataSetChanged rebinds the rows.
        apps.get(appItemIndex).setStatus(setting);
        // setApps gets the same list back; notifyDataSetChanged then rebinds every visible row,
        // not only the clicked one.
        appAdapter.setApps(apps);
        appAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These first lists come straight from settings; onResume replaces them with copies before
        // the user can make any choice.
        settings = ParentalSettings.getInstance(getContext());
        allowedPackages = settings.getAppsAllowed();
        blockedPackages = settings.getAppsBlocked();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Apps reload on every resume, which rebuilds the adapter and marks the state clean again;
        // the choice lists are copies of the stored ones again too, so unsaved choices are kept
        // neither here nor in the settings.
        allowedPackages = new ArrayList<>(settings.getAppsAllowed());
        blockedPackages = new ArrayList<>(settings.getAppsBlocked());
        loadTask = new LoadAppsTask(this);
        loadTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading dialog goes with the screen; the next resume loads the apps again.
        if (loadTask != null && loadTask.progressDialog != null) {
            loadTask.progressDialog.dismiss();
        }
    }

    //------------------------------------------------------------
    // START Inner Classes
    //------------------------------------------------------------

    private class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * These values are bind's first three cases; flag 4 is a locked-allowed state that the user
         * cannot select.
         */
        static final int OPTION_ALLOW = 1;
        static final int OPTION_TIMER = 2;
        static final int OPTION_BLOCK = 3;

        private AppInfo app;

        private ImageView iconView;
        private TextView labelView;
        private RadioGroup optionGroup;
        private RadioButton allowButton;
        private RadioButton timerButton;
        private RadioButton blockButton;

        AppViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.list_app_item_icon);
            labelView = (TextView) itemView.findViewById(R.id.list_app_item_label);
            optionGroup = (RadioGroup) itemView.findViewById(R.id.list_app_item_radiogroup);
            allowButton = (RadioButton) itemView.findViewById(R.id.list_app_item_allow_radiobutton);
            timerButton = (RadioButton) itemView.findViewById(R.id.list_app_item_timer_radiobutton);
            blockButton = (RadioButton) itemView.findViewById(R.id.list_app_item_block_radiobutton);

            // All three buttons share this holder's onClick, which tells them apart by view id.
            allowButton.setOnClickListener(this);
            timerButton.setOnClickListener(this);
            blockButton.setOnClickListener(this);
        }

        /**
         * Holders are reused for other rows, so each of the first three cases enables every button
         * again in case a status 4 row disabled them. Checking one button inside the RadioGroup
         * unchecks the others.
         */
        void bind(AppInfo appLoaderItem) {
            app = appLoaderItem;
            labelView.setText(app.getLabel());
            iconView.setImageDrawable(app.getIcon());
            switch (app.getStatus()) {
                case OPTION_ALLOW:
                    allowButton.setChecked(true);
                    allowButton.setEnabled(true);
                    timerButton.setEnabled(true);
                    blockButton.setEnabled(true);
                    break;
                case OPTION_TIMER:
                    timerButton.setChecked(true);
                    allowButton.setEnabled(true);
                    timerButton.setEnabled(true);
                    blockButton.setEnabled(true);
                    break;
                case OPTION_BLOCK:
                    blockButton.setChecked(true);
                    allowButton.setEnabled(true);
                    timerButton.setEnabled(true);
                    blockButton.setEnabled(true);
                    break;
                case 4:
                    // Allowed and locked: no option can be changed
                    allowButton.setChecked(true);
                    allowButton.setEnabled(false);
                    timerButton.setEnabled(false);
                    blockButton.setEnabled(false);
                    break;
                default:
                    //Should not be happening!
            }
        }

        @Override
        public void onClick(View v) {
            // The adapter position is passed up to onAppOptionChanged, which uses it to index
            // apps.
            switch (v.getId()) {
                case R.id.list_app_item_allow_radiobutton:
                    // This is the fragment's listener field, which the adapter set to the fragment
                    // itself.
                    listener.onAppOptionChanged(getAdapterPosition(), OPTION_ALLOW);
                    break;
                case R.id.list_app_item_timer_radiobutton:
                    listener.onAppOptionChanged(getAdapterPosition(), OPTION_TIMER);
                    break;
                case R.id.list_app_item_block_radiobutton:
                    listener.onAppOptionChanged(getAdapterPosition(), OPTION_BLOCK);
                    break;
                default:
                    //Should not be happening!
            }
        }
    }

    /**
     * Keeps no list of its own: it reads and writes the fragment's apps field, so creating one
     * also changes the list the fragment indexes.
     */
    private class AppAdapter extends RecyclerView.Adapter {

        AppAdapter(List<AppInfo> newApps) {
            apps = newApps;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the view shows no rows.
            return (apps != null) ? apps.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout, so viewType is not checked.
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only returns AppViewHolder.
            AppViewHolder appViewHolder = (AppViewHolder) holder;
            bindItem(appViewHolder, position);
        }

        public AppViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = inflater.inflate(R.layout.list_app_item, parent, false);

            return new AppViewHolder(view);
        }

        public void bindItem(AppViewHolder holder, int position) {
            holder.bind(apps.get(position));
        }

        void setListener(AppOptionListener appListener) {
            listener = appListener;
        }

        void setApps(List<AppInfo> newApps) {
            apps = newApps;
        }
    }

    /**
     * Shows a spinner dialog, loads the installed apps on a worker thread, then builds the list on
     * the UI thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        /**
         * Holds the fragment passed in by onResume and hands it to each new adapter.
         */
        private AppOptionListener listener;
        private List<AppInfo> loadedApps;

        LoadAppsTask(AppOptionListener appListener) {
            listener = appListener;
        }

        /**
         * Runs on a background thread; it only reads the apps and leaves the adapter, which shares
         * the fragment's apps list, and all view changes to onLoadFinished.
         */
        protected Void loadApps(Void... params) {
            // Kept in a field because the task's result type is Void; onLoadFinished reads it
            // afterwards on the UI thread.
            loadedApps = appLoader.loadInstalledApps();

            return null;
        }

        protected void onLoadFinished(Void items) {
            // Once the user has left this screen, the apps are not shown.
            if (!isAdded()) {
                return;
            }
            // A new adapter on each load; its constructor also points the fragment's apps at
            // loadedApps.
            appAdapter = new AppAdapter(loadedApps);
            appAdapter.setListener(listener);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            appList.setLayoutManager(linearLayoutManager);
            appList.setAdapter(appAdapter);

            // Dismiss progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The lists were just copied from settings in onResume, so the screen now matches what
            // is stored.
            isDirty = false;
            updateMessage();

            super.onPostExecute(items);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // AsyncTask calls this on a worker thread and passes its return value to
            // onPostExecute.
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading starts; because the dialog is cancelable, Back
            // can close it while the load goes on.
            progressDialog = ProgressDialog.show(
                    getContext(), getString(R.string.fragment_settings_select_apps_progress_dialog_title),
                    getString(R.string.fragment_settings_select_apps_progress_dialog_reading));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

            super.onPreExecute();
        }
    }

    //------------------------------------------------------------
    // END Inner Classes
    //------------------------------------------------------------

    //------------------------------------------------------------
    // START Private Methods
    //------------------------------------------------------------

    private void updateMessage() {
        // Dirty means the choices differ from what was last loaded or saved; each state has its
        // own text and background color.
        if (isDirty) {
            messageView.setText(R.string.fragment_settings_select_apps_message_is_dirty);
            messageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackgroundDirty));
        } else {
            messageView.setText(R.string.fragment_settings_select_apps_message_is_clean);
            messageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackgroundClean));
        }
    }

    private void removeDefaultAllowed() {
        // The lists stay in use after saving, so the default-allowed packages are also gone from
        // them in memory; packages missing from a list are skipped by the contains checks.
        for (String packageName : settings.getDefaultAllowed()) {
            if (allowedPackages.contains(packageName)) {
                allowedPackages.remove(packageName);
            }
            if (blockedPackages.contains(packageName)) {
                blockedPackages.remove(packageName);
            }
        }
    }

    //------------------------------------------------------------
    // END Private Methods
    //------------------------------------------------------------

}
