/*
 * Edits the daily time limit held by the shared ChildSettingsStore instance and uploads each
 * change for the store's device. The views are filled from the store first, then the listeners are
 * attached: the update button stores the spinner's hours and minutes and the switch stores on/off,
 * each followed by SettingsUploader.triggerUpdate. setLicensed and setTimerActive only change
 * enabled state, texts and visibility, never stored values. Back is caught in onResume and leads
 * to ChildSettingsFragment for the same device through the host, which must implement
 * FragmentNavigator.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.License.LicenseController;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

/**
 * The parent's daily time limit for the selected child device: an on/off switch plus a duration
 * in hours and minutes, usable only with a valid license. The twin of the child's TimerFragment,
 * working on ChildSettingsStore and uploaded with SettingsUploader.
 */
public class ChildTimerFragment extends Fragment {

    /**
     * Shared instance from ChildSettingsStore.getInstance; the device id used for uploads and for
     * Back comes from it.
     */
    private ChildSettingsStore settings;

    private TextView noLicenseView;
    private SwitchCompat enableSwitch;
    private TextView durationTitle;
    private TextView durationTitle2;
    private TimeSpinner durationSpinner;
    private Button updateButton;
    private LinearLayout messageLayout;
    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child's timer layout has every view this screen needs.
        View view = inflater.inflate(R.layout.fragment_settings_child_timer, container, false);

        noLicenseView = (TextView) view.findViewById(R.id.fragment_settings_child_timer_title_no_license);
        enableSwitch = (SwitchCompat) view.findViewById(R.id.fragment_settings_child_timer_switch);
        durationTitle = (TextView) view.findViewById(R.id.fragment_settings_child_timer_duration_title);
        durationTitle2 = (TextView) view.findViewById(R.id.fragment_settings_child_timer_duration_title2);
        durationSpinner = (TimeSpinner) view.findViewById(R.id.fragment_settings_child_timer_duration_timespinner);
        updateButton = (Button) view.findViewById(R.id.fragment_settings_child_timer_duration_update_button);
        messageLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_child_timer_message_layout);
        messageView = (TextView) view.findViewById(R.id.fragment_settings_child_timer_message2);

        settings = ChildSettingsStore.getInstance();

        // The stored state is restored before the listeners are bound, so it triggers no upload.
        enableSwitch.setChecked(settings.isTimerOn());
        // The stored duration is in minutes: 90 gives hour 1 and minute 30.
        durationSpinner.setHour(settings.getTimerDuration() / 60);
        durationSpinner.setMinute(settings.getTimerDuration() % 60);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner's values are stored only on this click, so turning the spinner alone
                // changes nothing; the text is then refreshed from the store.
                settings.setTimerDurationHM(durationSpinner.getHour(), durationSpinner.getMinute());
                new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());
                updateDurationText();
            }
        });
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored, then shown, then uploaded; the user can only toggle it while enabled,
                // that is after setLicensed received true.
                settings.setTimerOn(isChecked);
                setTimerActive(isChecked);
                new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());
            }
        });

        // Runs after the listeners are bound but never calls setChecked, so it fires no listener
        // and uploads nothing.
        setLicensed(new LicenseController(getContext()).getState().isRestricted());
        updateDurationText();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back opens the child's settings menu, as in SchedulerFragment.
        getView().setFocusableInTouchMode(true);
        // The view must hold focus to get key events; the listener is set again on each resume.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release acts, so one press opens one fragment; returning true keeps
                // the activity's own Back handling from also running.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ChildSettingsFragment deviceFragment = new ChildSettingsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("DeviceId", settings.getDeviceId());
                    deviceFragment.setArguments(bundle);
                    ((FragmentNavigator) getActivity()).showFragment(deviceFragment);
                    return true;
                }
                return false;
            }
        });
    }

    private void updateDurationText() {
        // Same split as the spinner, e.g. 90 minutes gives " 1" plus the hour text plus " 30" plus
        // the minute text; minutes are not zero-padded.
        String message = " " + settings.getTimerDuration() / 60 +
                getString(R.string.fragment_settings_child_timer_message_hour) +
                " " + settings.getTimerDuration() % 60 +
                getString(R.string.fragment_settings_child_timer_message_minute);
        messageView.setText(message);
    }

    /**
     * Without a license the controls are shown inactive; the stored setting is left unchanged.
     */
    private void setLicensed(boolean licensed) {
        enableSwitch.setEnabled(licensed);
        // Controls look active only when licensed and the stored switch is on; the switch keeps
        // its checked state either way.
        setTimerActive(licensed && settings.isTimerOn());
        noLicenseView.setVisibility(licensed ? View.GONE : View.VISIBLE);
    }

    private void setTimerActive(boolean active) {
        enableSwitch.setText(active ? R.string.fragment_settings_child_timer_switch_on
                : R.string.fragment_settings_child_timer_switch_off);
        enableSwitch.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.colorPrimaryText : R.color.colorSecondaryText));
        // INVISIBLE rather than GONE keeps the layout's space, so the screen does not shift.
        messageLayout.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        durationTitle.setEnabled(active);
        durationTitle2.setEnabled(active);
        durationSpinner.setEnabled(active);
        updateButton.setEnabled(active);
    }
}
