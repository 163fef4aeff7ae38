package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeSlot;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Displays control elements for managing the scheduler settings.
 * The Settings are only available with a valid license.
 * This fragment contains also a TextView and a RecyclerView
 * which will show all TimeSlots set by the user.
 */
public class SchedulerFragment extends Fragment {

    /**
     * Log tag taken from the runtime class name, so log lines show which fragment wrote them.
     */
    private final String tag = this.getClass().getSimpleName();
    //Settings
    private ChildSettingsStore settings;
    private LicenseController licenseManager;
    //Views
    private SwitchCompat enableSwitch;
    private RadioGroup radioGroup;
    private RadioButton weeklyRadio, dailyRadio;
    private Button manageButton;
    private RecyclerView logList;
    private LogAdapter logAdapter;
    private TextView noLicenseTitle;
    private TitleTextView logTitle;

    /**
     * Builds a string message which will be
     * displayed in dialog.
     *
     * @param freeDays List of free days, that the user can select
     * @return Formatted message
     */
    private String describeDays(List<Integer> freeDays) {
        // A first element of 0 means the weekly mode; otherwise every entry is listed as a day.
        // The list must not be empty, because get(0) would throw; showDaysDialog only calls this
        // when there is at least one entry.
        String message;
        //Check if there are any free days
        //to select or the user must select by week
        if (freeDays.get(0) == 0) {
            message = (String) this.getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_message_weekly);
        } else {
            //Within an iterator create a bullet point list
            message = this.getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_message_daily) + "\n\n";
            // Builds one bullet line per free day, for example [1, 3] gives the daily intro, a
            // blank line, then "• <day 1 name>" and "• <day 3 name>".
            Iterator<Integer> iterator = freeDays.iterator();
            while (iterator.hasNext()) {
                message += "\u2022 " + this.getDayName(iterator.next()) + "\n";
            }
        }

        return message;
    }

    /**
     * Opens the selected device into the {@link ChildSettingsFragment} screen.
     *
     * @param deviceId Id of the child device that should be shown.
     */
    private void openDeviceFragment(long deviceId) {
        // The "DeviceId" key must match the key the device fragment reads its argument from.
        ChildSettingsFragment deviceFragment = new ChildSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("DeviceId", deviceId);
        deviceFragment.setArguments(bundle);

        ((FragmentNavigator) this.getActivity()).showFragment(deviceFragment);
    }

    /**
     * Bind UI actions and prepares this fragment.
     */
    private void setupViews() {
        // Restores the stored state before any listener is bound, so these setChecked calls cannot
        // trigger an upload or the days dialog.
        this.enableSwitch.setChecked(this.settings.isSchedulerOn());
        if (this.settings.isSchedulerDay()) {
            Log.d(this.tag, "<<<<<<<<++++++++++ RADIO IS DAILY");
            this.dailyRadio.setChecked(true);
        } else {
            Log.d(this.tag, "<<<<<<<<++++++++++ RADIO IS WEEKLY");
            this.weeklyRadio.setChecked(true);
        }

        //Enable or disable radio group and buttons
        this.updateControls(this.settings.isSchedulerOn());
        //Check for license
        this.updateLicenseState(this.licenseManager.getState().isRestricted());

        //Bind UI actions
        this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored before the upload is triggered, so the upload carries the
                // new on/off value.
                settings.setSchedulerOn(isChecked);
                //Check if pay screen must be shown
                if (isChecked) {
                    showDaysDialog();
                }
                updateControls(isChecked);
                // An upload is triggered on every toggle, both when switching on and when
                // switching off.
                new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());
            }
        });

        // Any id other than the daily radio button is treated as weekly.
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //Check for set radio button
                if (checkedId == R.id.fragment_parent_child_scheduler_radio_daily) {
                    Log.d(tag, "<<<<<<<<<<<<<< RADIO IS DAILY");
                    settings.setSchedulerDay(true);
                    new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());
                } else {
                    Log.d(tag, "<<<<<<<<<<<<<< RADIO IS WEEKLY");
                    settings.setSchedulerDay(false);
                    new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());
                }
                //Show the days dialog if there are free days
                showDaysDialog();

                //Update scheduler log entries
                logAdapter = new LogAdapter(settings.buildListItems(getContext(), !settings.isSchedulerDay()));
                // There is no observer before setAdapter, so this notify has no effect; setAdapter
                // itself makes the list redraw with the rebuilt items.
                logAdapter.notifyDataSetChanged();
                logList.setAdapter(logAdapter);
            }
        });

        // The day pager is opened without a preselected day, so it starts on its first page.
        this.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open the day selection screen
                DayPagerFragment dayFragment = new DayPagerFragment();
                ((FragmentNavigator) getActivity()).showFragment(dayFragment);
            }
        });
    }

    /**
     * Shows a days dialog with the free selectable days.
     * The Free days depends on the selected selection time of
     * the scheduler.
     */
    private void showDaysDialog() {
        // The free days depend on the current daily/weekly mode. An empty list shows no dialog,
        // which also keeps describeDays from reading the first element of an empty list.
        List<Integer> freeDays = settings.getFreeDays(settings.isSchedulerDay());
        String title = (String) this.getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_title);
        // Logs the number of free days found for the current mode.
        Log.d(tag, "Play list interval size: " + freeDays.size());
        if (freeDays.size() > 0) {
            SettingsHelper.showInfoDialog(this.getContext(), title, this.describeDays(freeDays));
        }
    }

    /**
     * Returns the icon for a log entry.
     *
     * @param id  Entry value, <code>0</code> shows the danger icon
     * @param day Selected icon day
     * @return Drawable icon
     */
    private Drawable getDayIcon(int id, int day) {
        // An id of 0 always gives the danger icon, whatever the day. Days 1 to 7 get their own
        // icon, day 0 gets the all-week icon, and any other value falls back to the Monday icon.
        Drawable icon;
        //Check if there is a danger day
        if (id == 0) {
            icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/danger_icon", null, this.getContext().getPackageName()));
        } else {
            //Check current day
            switch (day) {
                case 0:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_all_small_icon", null, this.getContext().getPackageName()));
                    break;
                case 1:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_monday", null, this.getContext().getPackageName()));
                    break;
                case 2:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_tuesday", null, this.getContext().getPackageName()));
                    break;
                case 3:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_wednesday", null, this.getContext().getPackageName()));
                    break;
                case 4:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_thursday", null, this.getContext().getPackageName()));
                    break;
                case 5:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_friday", null, this.getContext().getPackageName()));
                    break;
                case 6:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_saturday", null, this.getContext().getPackageName()));
                    break;
                case 7:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_sunday", null, this.getContext().getPackageName()));
                    break;
                default:
                    icon = ContextCompat.getDrawable(this.getContext(), this.getResources().getIdentifier("drawable/week_icon_monday", null, this.getContext().getPackageName()));
                    break;
            }
        }
        return icon;
    }

    /**
     * Returns the name of the selected day.
     *
     * @param day Selected day as the constant value
     * @return Name of the day, or an empty string for an unknown day
     */
    private String getDayName(int day) {
        // Maps 0 to 7 onto the day_of_week string resources. Any other value gives an empty
        // string, so describeDays would show a bullet with no name.
        String dayName;
        switch (day) {
            case 0:
                dayName = this.getString(R.string.day_of_week_0);
                break;
            case 1:
                dayName = this.getString(R.string.day_of_week_1);
                break;
            case 2:
                dayName = this.getString(R.string.day_of_week_2);
                break;
            case 3:
                dayName = this.getString(R.string.day_of_week_3);
                break;
            case 4:
                dayName = this.getString(R.string.day_of_week_4);
                break;
            case 5:
                dayName = this.getString(R.string.day_of_week_5);
                break;
            case 6:
                dayName = this.getString(R.string.day_of_week_6);
                break;
            case 7:
                dayName = this.getString(R.string.day_of_week_7);
                break;
            default:
                dayName = "";
                break;
        }

        return dayName;
    }

    /**
     * Changes  UI items that require the license.
     *
     * @param hasLicense Current valid license state.
     */
    private void updateLicenseState(boolean hasLicense) {
        //Activate or deactivate license view items
        if (hasLicense) {
            // With a license, the controls follow the stored scheduler state again.
            this.enableSwitch.setEnabled(true);
            this.updateControls(this.settings.isSchedulerOn());
            this.noLicenseTitle.setVisibility(View.GONE);
        } else {
            this.enableSwitch.setEnabled(false);
            // Without a license, the controls are disabled even when the scheduler is stored as
            // on. The stored setting itself is not changed.
            this.updateControls(false);
            this.noLicenseTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the controls to selected state.
     *
     * @param enable Disable or enable controls.
     */
    private void updateControls(boolean enable) {
        //Check for switch enabled
        if (enable) {
            // The switch label and colour reflect the enable argument, not the checked state of
            // the switch.
            this.enableSwitch.setText(R.string.fragment_parent_child_scheduler_switch_on);
            this.enableSwitch.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimaryText));
            //Show log lists
            this.logList.setVisibility(View.VISIBLE);
            this.logTitle.setVisibility(View.VISIBLE);
        } else {
            this.enableSwitch.setText(R.string.fragment_parent_child_scheduler_switch_off);
            this.enableSwitch.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorSecondaryText));

            //Hide log lists
            this.logList.setVisibility(View.GONE);
            this.logTitle.setVisibility(View.GONE);
        }

        //Update radio buttons
        for (int i = 0; i < this.radioGroup.getChildCount(); i++) {
            // Disables every child of the group, so any button added to the group later follows
            // the same state.
            this.radioGroup.getChildAt(i).setEnabled(enable);
        }
        //Update buttons
        this.manageButton.setEnabled(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_child_scheduler, container, false);

        //Buildup settings
        this.settings = ChildSettingsStore.getInstance();

        //Get UI items
        this.noLicenseTitle = (TextView) view.findViewById(R.id.fragment_parent_child_scheduler_title_no_license);
        // All views are looked up before setupViews runs, because setupViews touches every one of
        // them.
        this.enableSwitch = (SwitchCompat) view.findViewById(R.id.fragment_parent_child_scheduler_switch);
        this.radioGroup = (RadioGroup) view.findViewById(R.id.fragment_parent_child_scheduler_radiogroup_weekly);
        this.weeklyRadio = (RadioButton) view.findViewById(R.id.fragment_parent_child_scheduler_radio_weekly);
        this.dailyRadio = (RadioButton) view.findViewById(R.id.fragment_parent_child_scheduler_radio_daily);
        this.manageButton = (Button) view.findViewById(R.id.fragment_parent_child_scheduler_manage_scheduler_button);
        this.logTitle = (TitleTextView) view.findViewById(R.id.fragment_parent_child_scheduler_log_title);
        this.logList = (RecyclerView) view.findViewById(R.id.fragment_parent_child_scheduler_log_time_ev_recycler_view);
        // A RecyclerView shows no items until it has a layout manager, so this must be set before
        // the adapter.
        this.logList.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        //Check license
        this.licenseManager = new LicenseController(this.getContext());

        //Bind other UI items and actions
        this.setupViews();

        //Make log list and add adapter
        this.logAdapter = new LogAdapter(this.settings.buildListItems(this.getContext(), !this.settings.isSchedulerDay()));
        //Bind to list view
        this.logList.setAdapter(this.logAdapter);

        return view;
    }

    @Override
    public void onResume() {
        // The view needs to be focusable and to hold focus to receive key events. This is redone
        // on each resume so the back handler is in place whenever the fragment is shown.
        super.onResume();

        //Catch back button
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acting only on ACTION_UP opens the device screen once per back press. The DOWN
                // event is left unhandled.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //Open device fragment
                        openDeviceFragment(settings.getDeviceId());
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }

    /**
     * An Adapter which will display log messages as list items.
     */
    private class LogAdapter extends RecyclerView.Adapter {

        /**
         * List of log items as {@link TimeSlot}s.
         */
        private List<TimeSlot> items;

        /**
         * Creates a new adapter and sorts the list of items.
         *
         * @param items List of items that should be added as list.
         */
        public LogAdapter(List<TimeSlot> items) {
            this.items = items;
            // Sorts the given list in place, so the caller's list is reordered too. TimeSlot must
            // be Comparable.
            Collections.sort(this.items);

            Log.d(tag, "<<<<>>>>>>>> Log size: " + items.size());
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because buildViewHolder only ever creates LogViewHolder instances.
            this.bindLog((LogViewHolder) holder, position);
        }

        /**
         * Binds a specific log message to the selected {@link LogViewHolder}.
         * The Message will also contain the selected icon, depending on the current
         * selected id and day.
         *
         * @param holder   View holder that should be initialized.
         * @param position Current position of the item in the {@link List}.
         */
        public void bindLog(LogViewHolder holder, int position) {
            TimeSlot item = this.items.get(position);

            //Check if the entry is a danger entry
            if (item.getDay() == 0) {
                // setBackground exists only from API 16 on; older devices need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.container.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_red));
                } else {
                    holder.container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_red));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.container.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_green));
                } else {
                    holder.container.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_green));
                }
            }

            // The day is passed as the id argument and the id as the day argument of getDayIcon.
            holder.icon.setImageDrawable(getDayIcon(item.getDay(), item.getId()));
            holder.message.setText(item.getName());
        }

        /**
         * Creates a new {@link LogViewHolder} from the {@link LayoutInflater}.
         * The List layout will be the same as there used by the child and parent
         * scheduler logs.
         *
         * @param parent   Parent view where the list children will be added.
         * @param viewType Item Type.
         * @return Initialized {@link LogViewHolder}.
         */
        public LogViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = inflater.inflate(R.layout.list_child_and_parent_scheduler_logs, parent, false);
            return new LogViewHolder(view);
        }
    }

    /**
     * A {@link android.support.v7.widget.RecyclerView.ViewHolder} which will
     * display log items like the child and parent scheduler logs.
     */
    private class LogViewHolder extends RecyclerView.ViewHolder {

        /**
         * Container which holds all views inside this view holder.
         */
        LinearLayout container;
        /**
         * Icon which depends on the selected state of this view holder.
         */
        ImageView icon;
        /**
         * Title of this list item.
         */
        TextView message;

        /**
         * Creates a new view holder view, which contains
         * the empty layout for a list item.
         *
         * @param itemView Empty child list item.
         */
        LogViewHolder(View itemView) {
            super(itemView);

            // These ids must exist in list_child_and_parent_scheduler_logs, or the fields stay
            // null and binding throws.
            this.container = (LinearLayout) itemView.findViewById(R.id.list_item_child_settings_linearlayout);
            this.icon = (ImageView) itemView.findViewById(R.id.list_item_child_settings_icon);
            this.message = (TextView) itemView.findViewById(R.id.list_child_and_parent_scheduler_log_message);
        }
    }
}
