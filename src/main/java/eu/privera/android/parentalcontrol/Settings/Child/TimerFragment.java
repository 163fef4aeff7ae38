/*
 * Edits the daily time limit: a switch turns it on or off and a spinner sets its length, both
 * stored in ParentalSettings and pushed with SettingsSender right after each change. Views and
 * helpers are looked up once in onCreateView, while setupViews runs on every resume to fill the
 * views from settings, attach the listeners and apply the license state. Back leads to the child
 * settings list in one-pane mode, or starts TasksListActivity when the two-pane right frame
 * exists.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.server.SettingsSender;

public class TimerFragment extends Fragment {

    //------------------------------------------------------------
    // START Private Variables
    //------------------------------------------------------------

    private ParentalSettings settings;
    private LicenseController license;

    private RelativeLayout contentLayout;
    private TextView noLicenseView;
    private SwitchCompat enableSwitch;
    private TextView durationTitle;
    private TextView durationTitle2;
    private TimeSpinner durationSpinner;
    private Button updateButton;
    private LinearLayout messageLayout;
    private TextView messageView;
    private TextView bottomTextView;

    //------------------------------------------------------------
    // END Private Variables
    //------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_child_timer, container, false);

        contentLayout = (RelativeLayout) view.findViewById(R.id.fragment_settings_child_timer_content);
        noLicenseView = (TextView) view.findViewById(R.id.fragment_settings_child_timer_title_no_license);
        enableSwitch = (SwitchCompat) view.findViewById(R.id.fragment_settings_child_timer_switch);
        durationTitle = (TextView) view.findViewById(R.id.fragment_settings_child_timer_duration_title);
        durationTitle2 = (TextView) view.findViewById(R.id.fragment_settings_child_timer_duration_title2);
        durationSpinner = (TimeSpinner) view.findViewById(R.id.fragment_settings_child_timer_duration_timespinner);
        updateButton = (Button) view.findViewById(R.id.fragment_settings_child_timer_duration_update_button);
        messageLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_child_timer_message_layout);
        messageView = (TextView) view.findViewById(R.id.fragment_settings_child_timer_message2);
        bottomTextView = (TextView) view.findViewById(R.id.fragment_settings_child_timer_bottom_textview);

        // setupViews uses both of these, and it runs from onResume, after this method.
        settings = ParentalSettings.getInstance(getContext());
        license = new LicenseController(getContext());

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        setupViews();

        // Focus is needed for key events to reach the view; Back is acted on at ACTION_UP and
        // consumed.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        openTasksList();
                        result = true;
                    }
                }
                return result;
            }
        });
    }

    //------------------------------------------------------------
    // START Private Methods
    //------------------------------------------------------------

    private void setupViews() {
        // Two-pane layout: 20 dp side margins, e.g. 40 px at density 2.0, and no bottom text.
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            contentLayout.setLayoutParams(layoutParams);
            bottomTextView.setText("");
        }
        // On the first resume no change listener is attached yet, so this only shows the stored
        // flag.
        enableSwitch.setChecked(settings.isTimeLimit());
        // The duration is stored in minutes: 135 gives hour 2 and minute 15.
        int hour = settings.getTimeLimitDuration() / 60;
        int minute = settings.getTimeLimitDuration() % 60;
        durationSpinner.setHour(hour);
        durationSpinner.setMinute(minute);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the spinner value and sends the settings, then redraws the text from what
                // the settings now hold.
                settings.setTimeLimitHourMinute(durationSpinner.getHour(), durationSpinner.getMinute());
                new SettingsSender(getContext()).sendSettings(true);
                updateDurationText();
            }
        });
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored and sent at once, without pressing update.
                settings.setTimeLimit(isChecked);
                setTimerActive(isChecked);
                new SettingsSender(getContext()).sendSettings(true);
            }
        });

        // The value of getState().isRestricted() is passed as the licensed flag: true enables the
        // switch, false disables all controls and shows the no-license text.
        setLicensed(license.getState().isRestricted());
        updateDurationText();
    }

    private void openTasksList() {

        // Built on both paths but only shown in one-pane mode.
        Fragment fragment = new ChildSettingsListFragment();

        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            // In two-pane mode the activity is left for TasksListActivity instead of swapping a
            // frame.
            Intent intent = new Intent(getActivity(), TasksListActivity.class);
            startActivity(intent);
        } else {
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            trans.replace(R.id.activity_settings_child_center_frame, fragment);
            trans.commit();
        }
    }

    private void updateDurationText() {
        int hours = settings.getTimeLimitDuration() / 60;
        int minutes = settings.getTimeLimitDuration() % 60;
        // E.g. 135 minutes gives " 2" + hour text + " 15" + minute text.
        String message = " " + hours +
                getContext().getResources().getString(R.string.fragment_settings_child_timer_message_hour) +
                " " + minutes +
                getContext().getResources().getString(R.string.fragment_settings_child_timer_message_minute);
        messageView.setText(message);
    }

    private void setLicensed(boolean licensed) {
        // In both branches the stored time-limit flag is left as it is; only how the controls look
        // and respond changes.
        if (licensed) {
            enableSwitch.setEnabled(true);
            setTimerActive(settings.isTimeLimit());
            noLicenseView.setVisibility(View.GONE);
        } else {
            enableSwitch.setEnabled(false);
            setTimerActive(false);
            noLicenseView.setVisibility(View.VISIBLE);
        }
    }

    private void setTimerActive(boolean active) {
        // Saves nothing, so setLicensed can call it without touching settings; INVISIBLE keeps the
        // message's space in the layout.
        if (active) {
            enableSwitch.setText(R.string.fragment_settings_child_timer_switch_on);
            enableSwitch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
            messageLayout.setVisibility(View.VISIBLE);
        } else {
            enableSwitch.setText(R.string.fragment_settings_child_timer_switch_off);
            enableSwitch.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
            messageLayout.setVisibility(View.INVISIBLE);
        }
        durationTitle.setEnabled(active);
        durationTitle2.setEnabled(active);
        durationSpinner.setEnabled(active);
        updateButton.setEnabled(active);
    }

    //------------------------------------------------------------
    // END Private Methods
    //------------------------------------------------------------
}
