/*
 * Shows and edits the child's screen-lock scheduler: an on/off switch, a daily or weekly mode
 * choice, a button that opens the per-day pager, and a list of time slots. onCreateView binds the
 * views and reads ParentalSettings, the license and a TimeEventScheduler. setupViews then fills
 * the controls from the settings and attaches listeners, and only after that are the
 * TimeEventManager and the list adapter built. Each user change writes the shared settings,
 * reschedules the lock through TimeEventScheduler and sends the settings with SettingsSender. When
 * the activity has a right frame, the layout switches to two panels, and onResume routes BACK to
 * openManager.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventScheduler;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeSlot;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.server.SettingsSender;

import java.util.Collections;
import java.util.List;

public class ChildSchedulerFragment extends Fragment {

    /**
     * Tag for debugging
     */
    private final String tag = this.getClass().getSimpleName();

    private RelativeLayout contentLayout;
    private TextView noLicenseTitle, bottomTextView;
    private SwitchCompat enableSwitch;
    private RadioGroup daysRadioGroup;
    private RadioButton weeklyRadio, dailyRadio;
    private Button manageButton;
    private TitleTextView logTitle;
    private RecyclerView logRecyclerView;
    private LogAdapter logAdapter;


    /**
     * Shared settings read and written by every listener here; the scheduler flag and the
     * daily/weekly flag both live in it.
     */
    private ParentalSettings settings;
    /**
     * Source of the time slots in the list; its buildListItems is called again each time the mode
     * radio changes.
     */
    private TimeEventManager logRepository;
    /**
     * Applies the lock schedule for the current mode and reports the free days used in the info
     * dialog.
     */
    private TimeEventScheduler screenLockScheduler;
    private LicenseController license;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(tag, "******* Fragment: SettingsChildSchedulerFragment *** OnCreateView");

        // Inflate the layout for this fragment
        View MainView = inflater.inflate(R.layout.fragment_settings_child_scheduler, container, false);

        //Get all layout components
        contentLayout = (RelativeLayout) MainView.findViewById(R.id.fragment_settings_child_scheduler_content);
        noLicenseTitle = (TextView) MainView.findViewById(R.id.fragment_settings_child_scheduler_title_no_license);
        enableSwitch = (SwitchCompat) MainView.findViewById(R.id.fragment_settings_child_scheduler_switch);
        daysRadioGroup = (RadioGroup) MainView.findViewById(R.id.fragment_settings_child_scheduler_radiogroup_weekly);
        weeklyRadio = (RadioButton) MainView.findViewById(R.id.fragment_settings_child_scheduler_radio_weekly);
        dailyRadio = (RadioButton) MainView.findViewById(R.id.fragment_settings_child_scheduler_radio_daily);
        manageButton = (Button) MainView.findViewById(R.id.fragment_settings_child_scheduler_manage_scheduler_button);
        logTitle = (TitleTextView) MainView.findViewById(R.id.fragment_settings_child_scheduler_log_title);
        logRecyclerView = (RecyclerView) MainView.findViewById(R.id.fragment_settings_child_scheduler_log_time_ev_recycler_view);
        //Setup recycler view and set LayoutManager
        logRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        bottomTextView = (TextView) MainView.findViewById(R.id.fragment_settings_child_scheduler_bottom_textview);

        // The settings, license and scheduler must exist before setupViews runs, because it reads
        // all three at once.
        settings = ParentalSettings.getInstance(getContext());
        license = new LicenseController(getContext());
        screenLockScheduler = new TimeEventScheduler(getContext());

        //Setup views
        setupViews();

        //Get time event manager
        logRepository = new TimeEventManager(getContext());
        // The flag passed is true in weekly mode and false in daily mode; the radio listener
        // builds the list with the same expression, so both paths list the same slots.
        logAdapter = new LogAdapter(logRepository.buildListItems(getContext(), !settings.isSchedulerDaily()));
        logRecyclerView.setAdapter(logAdapter);

        return MainView;
    }

    private void setupViews(){

        // The right frame exists only in the two-panel activity layout, so its presence alone
        // decides the narrow-margin, no-footer variant.
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null){
            //two panels
            //setup margin to RIGHT frame (contentLayout)
            //get pixel density
            float scale = getContext().getResources().getDisplayMetrics().density;
            //change margin
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            // Converts 20 dp to pixels for the left and right margins, truncating the result; for
            // example density 1.5 gives 30 px and density 2.0 gives 40 px.
            params.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            contentLayout.setLayoutParams(params);

            //hide bottom text
            bottomTextView.setText("");

        }

        //setup switch if enabled
        enableSwitch.setChecked(settings.isScheduler());

        //setup radios
        if (settings.isSchedulerDaily()){

            Log.d(tag, "<<<<<<<<++++++++++ RADIO IS DAILY");

            // The switch and the radios are checked before their listeners are attached below, so
            // filling them from the settings does not save, reschedule or send anything.
            dailyRadio.setChecked(true);

        } else {

            Log.d(tag, "<<<<<<<<++++++++++ RADIO IS WEEKLY");

            weeklyRadio.setChecked(true);

        }

        //Check if enable switch

        setSchedulerEnabled(license.getState().isRestricted());

        //switch listener
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // When the switch is turned on, the scheduler is saved, the lock follows the current
            // mode and the free-days dialog appears. When it is turned off, the lock is
            // rescheduled with scheduleAll. In both cases the dependent controls follow the new
            // state and the settings are sent.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Saved before any rescheduling, so the stored flag already matches the switch
                // when the later calls in this listener run.
                settings.setScheduler(isChecked);

                if (isChecked){

                    //turn on time based lock
                    screenLockScheduler.scheduleFiltered(settings.isSchedulerDaily());

                    //Send message about play scheduler
                    showScheduleMessage();

                } else {

                    //turn off time based lock
                    screenLockScheduler.scheduleAll();

                }

                // With the switch off, this disables the radios and the manage button and hides
                // the slot list and its title.
                setControlsEnabled(isChecked);

                //send settings
                new SettingsSender(getContext()).sendSettings(true);

            }
        });

        //set radio group listener
        daysRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Only the daily radio id selects daily mode; any other id, including the -1 a
            // RadioGroup reports when it is cleared, selects weekly mode. Both branches send the
            // settings.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch(checkedId){

                    case R.id.fragment_settings_child_scheduler_radio_daily :

                        Log.d(tag, "<<<<<<<<<<<<<< RADIO IS DAILY");

                        settings.setSchedulerDaily(true);

                        //send settings
                        new SettingsSender(getContext()).sendSettings(true);

                        break;

                    default:

                        Log.d(tag, "<<<<<<<<<<<<<< RADIO IS WEEKLY");

                        settings.setSchedulerDaily(false);

                        //send settings
                        new SettingsSender(getContext()).sendSettings(true);

                        break;

                }

                // A running scheduler's lock follows the new mode: the alarms of the other mode go.
                if (settings.isScheduler()) {
                    // Order matters: the call the switch-off path uses runs first, and the
                    // mode-filtered schedule is applied last.
                    screenLockScheduler.scheduleAll();
                    screenLockScheduler.scheduleFiltered(settings.isSchedulerDaily());
                }

                //Send message about play scheduler
                showScheduleMessage();

                //flush data adapter
                logAdapter = new LogAdapter(logRepository.buildListItems(getContext(), !settings.isSchedulerDaily()));
                logAdapter.notifyDataSetChanged();
                // A new adapter is built on the list for the new mode; the constructor sorts it,
                // and it then replaces the old adapter on the view.
                logRecyclerView.setAdapter(logAdapter);

            }
        });

        // Opens ChildSchedulerPagerFragment without arguments, so the pager starts on its first
        // page. It goes into the right frame in two-panel layout and the center frame otherwise,
        // and no back-stack entry is added.
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChildSchedulerPagerFragment schedulerPagerFragment = new ChildSchedulerPagerFragment();

                //open fragment with all events for selected day
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();

                if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
                    //two panels

                    Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
                    //open fragment
                    trans.replace(R.id.activity_settings_child_right_frame, schedulerPagerFragment);
                    trans.commit();

                } else {
                    //one panel

                    Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
                    trans.replace(R.id.activity_settings_child_center_frame, schedulerPagerFragment);
                    trans.commit();

                }



            }
        });

    }

    /**
     * In two-panel layout, TasksListActivity is started and the transaction begun here is never
     * committed. In one-panel layout, ChildSettingsListFragment replaces this fragment in the
     * center frame.
     */
    private void openManager(){

        ChildSettingsListFragment childSettingsListFragment = new ChildSettingsListFragment();

        //Get activity fragment manager
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();

        //Check if exist right frame
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            //two panels

            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");

            //Intent options
            Intent TaskListActivity = new Intent(getActivity(),TasksListActivity.class);
            startActivity(TaskListActivity);

        } else {
            //one panel

            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");

            //open fragment
            trans.replace(R.id.activity_settings_child_center_frame, childSettingsListFragment);
            trans.commit();

        }

    }

    /**
     * The root view must be focusable and hold focus, or key events never reach the listener set
     * below.
     */
    @Override
    public void onResume() {

        super.onResume();

        //focus on this view
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        //set BACK button press listener on this view
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                //Check if BACK key was pressed on device
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)){

                    //open task list if two panels, otherwise back to ChildSettingsList Fragment
                    openManager();

                    // Only the release of BACK is consumed; the press and every other key return
                    // false and pass on.
                    return true;

                } else {

                    return false;

                }

            }
        });

    }

    /**
     * Setups all needed variables and creates AlertDialog with scheduler info's
     */
    private void showScheduleMessage(){

        // The free days are computed for the stored mode; with an empty list no dialog is shown.
        List<Integer> freeDays = screenLockScheduler.freeDays(settings.isSchedulerDaily());

        //Get title of this dialog
        final String title = (String) getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_title);

        Log.d(tag, "Play list interval size: " + freeDays.size());

        if (freeDays.size() > 0){

            //Show message about playing
            SettingsHelper.showInfoDialog(getContext(), title, buildScheduleMessage(freeDays));

        }

    }

    /**
     * Builds message for the scheduler dialog
     */
    private String buildScheduleMessage(List<Integer> freeDays) {

        // Precondition: freeDays is non-empty, which showScheduleMessage checks, since get(0) is
        // read unguarded. A first entry of 0 yields the weekly message alone. Otherwise the daily
        // text is followed by a blank line and one bullet line per day, so [1, 3] gives the header
        // and then bullets for day 1 and day 3.
        String msg;

        //building message
        if (freeDays.get(0) == 0){

            msg = (String) getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_message_weekly);

        } else {

            msg = getResources().getText(R.string.fragment_parent_child_scheduler_on_pay_set_message_daily) + "\n\n";

            for (int i: freeDays){
                // A day number outside 0..7 gives getDayName's empty string, leaving a bare
                // bullet.
                msg += "\u2022 " + getDayName(i) + "\n";
            }

        }
        return msg;
    }

    /**
     * Initializes adapter and setups data for TimeSlot logs<br>
     * Needed for Description of play days
     */

    private class LogAdapter extends RecyclerView.Adapter {

        /**
         * Slots are sorted in place in the constructor by TimeSlot's natural order, so the
         * caller's list is reordered too.
         */
        private List<TimeSlot> logs;

        public LogAdapter(List<TimeSlot> l){
            logs = l;
            Collections.sort(logs);

            Log.d(tag, "<<<<>>>>>>>> Log size: " + l.size());

        }

        @Override
        public int getItemCount() {
            return logs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLogRow(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLogRow((LogViewHolder)holder, position);
        }

        /**
         * A slot with getDay 0 gets a red background and any other gets green.
         * setBackgroundDrawable is used below API 16, where setBackground does not exist. The icon
         * is chosen from getDay as the type and getId as the day, so getDay 0 always shows the
         * danger icon.
         */
        public void bindLogRow(LogViewHolder holder, int position){
            TimeSlot time = logs.get(position);

            //setup background according to event type
            if (time.getDay() == 0){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.rowContainer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_red));
                } else {
                    holder.rowContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_red));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.rowContainer.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_green));
                } else {
                    holder.rowContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.item_rectangle_green));
                }
            }

            //setup Image
            holder.iconView.setImageDrawable(getDayIcon(time.getDay(), time.getId()));

            holder.messageView.setText(time.getName());

        }

        /**
         * viewType is ignored, because every row uses the same layout.
         */
        public LogViewHolder createLogRow(ViewGroup parent, int viewType){

            //get inflater
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            //inflate layout
            View rowView = inflater.inflate(R.layout.list_child_and_parent_scheduler_logs, parent, false);

            return new LogViewHolder(rowView);

        }
    }

    /**
     * Holds the row's container, icon and text views, found once per inflated row so that binding
     * does not look them up again.
     */
    private class LogViewHolder extends RecyclerView.ViewHolder{

        LinearLayout rowContainer;
        ImageView iconView;
        TextView messageView;

        LogViewHolder(View itemView) {
            super(itemView);

            rowContainer = (LinearLayout) itemView.findViewById(R.id.list_item_child_settings_linearlayout);
            iconView = (ImageView) itemView.findViewById(R.id.list_item_child_settings_icon);
            messageView = (TextView) itemView.findViewById(R.id.list_child_and_parent_scheduler_log_message);
        }
    }

    /**
     * Returns the icon for an event type and day
     * @param type event type, 0 shows the danger icon
     * @param day day of week, 0 for the whole week
     */
    private Drawable getDayIcon(int type, int day){

        // Icons are looked up by resource name through getIdentifier. Type 0 gives the danger icon
        // whatever the day. Otherwise day 0 gives the whole-week icon and days 1 to 7 give the
        // monday to sunday icons, so type 1 with day 3 gives week_icon_wednesday.
        Drawable icon;

        //set icon according to event type
        if (type == 0){
            icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/danger_icon", null, getContext().getPackageName()));
        } else {

            //set icon according to day
            switch (day){

                case 0 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_all_small_icon", null, getContext().getPackageName()));
                    break;

                case 1 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_monday", null, getContext().getPackageName()));
                    break;

                case 2 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_tuesday", null, getContext().getPackageName()));
                    break;

                case 3 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_wednesday", null, getContext().getPackageName()));
                    break;

                case 4 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_thursday", null, getContext().getPackageName()));
                    break;

                case 5 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_friday", null, getContext().getPackageName()));
                    break;

                case 6 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_saturday", null, getContext().getPackageName()));
                    break;

                case 7 :
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_sunday", null, getContext().getPackageName()));
                    break;

                // Any day outside 0..7 falls back to the monday icon.
                default:
                    icon = ContextCompat.getDrawable(getContext(), getResources().getIdentifier("drawable/week_icon_monday", null, getContext().getPackageName()));
                    break;

            }

        }

        return icon;

    }

    /**
     * Return name of weekday according to application locale
     */
    private String getDayName(int day){

        // Maps 0 to 7 to the strings day_of_week_0 to day_of_week_7; any other value gives an
        // empty string.
        String msg;

        switch (day){

            case 0 :
                msg = getString(R.string.day_of_week_0);
                break;

            case 1 :
                msg = getString(R.string.day_of_week_1);
                break;

            case 2 :
                msg = getString(R.string.day_of_week_2);
                break;

            case 3 :
                msg = getString(R.string.day_of_week_3);
                break;

            case 4 :
                msg = getString(R.string.day_of_week_4);
                break;

            case 5 :
                msg = getString(R.string.day_of_week_5);
                break;

            case 6 :
                msg = getString(R.string.day_of_week_6);
                break;

            case 7 :
                msg = getString(R.string.day_of_week_7);
                break;

            default:
                msg = "";
                break;

        }

        return msg;

    }

    /**
     * Turns on - turns off scheduler components
     * @param enable from License Controller
     */
    private void setSchedulerEnabled(boolean enable){

        // The flag comes from the license state. When it is true, the switch is enabled, the other
        // controls follow the stored scheduler flag and the no-license title is hidden. When it is
        // false, the switch and all other controls are disabled and the title is shown.
        if (enable) {

            enableSwitch.setEnabled(true);

            //if settings are enabled turn on other controls
            setControlsEnabled(settings.isScheduler());

            //hide TextView for NO LICENSE
            noLicenseTitle.setVisibility(View.GONE);

        } else {

            //Make switch disabled
            enableSwitch.setEnabled(false);

            //disable all controls
            setControlsEnabled(false);

            //show TextView for NO LICENSE
            noLicenseTitle.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Turn on or turn off all scheduler controllers
     */
    private void setControlsEnabled(boolean enable){

        // The switch's text and color show on/off, and the slot list and its title are shown only
        // when the controls are enabled.
        if (enable){

            //change text and color of switch
            enableSwitch.setText(R.string.fragment_settings_child_scheduler_switch_on);
            enableSwitch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));

            logRecyclerView.setVisibility(View.VISIBLE);
            logTitle.setVisibility(View.VISIBLE);

        } else {

            //change text and color of switch
            enableSwitch.setText(R.string.fragment_settings_child_scheduler_switch_off);
            enableSwitch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));

            logRecyclerView.setVisibility(View.GONE);
            logTitle.setVisibility(View.GONE);

        }

        //enable or disable radiogroup
        for (int i = 0; i < daysRadioGroup.getChildCount(); i++){

            // Each radio button is toggled one by one, since disabling a ViewGroup does not
            // disable its children.
            daysRadioGroup.getChildAt(i).setEnabled(enable);
        }

        //manage button
        manageButton.setEnabled(enable);

    }

}
