package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

import java.util.UUID;

import org.joda.time.LocalTime;

/**
 * A Fragment which show all the available time edit options
 * including starting and ending time.
 */
public class TimeEditFragment extends Fragment {

    /**
     * All time choices and updating actions.
     */
    private TimeSpinner startPicker, endPicker;
    private Button cancelButton, okButton;
    private TitleTextView titleView;
    /**
     * Whether a new time is added instead of an existing one edited.
     */
    private boolean isNew;
    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = this.getClass().getSimpleName();
    private ChildSettingsStore settings;
    private int dayIndex;
    /**
     * A null id means a new slot is being added rather than an existing one edited.
     */
    private UUID timeId;

    /**
     * Creates a new edit time fragment which contains all needed settings in its {@link Bundle}.
     *
     * @param day    Selected day of the week
     * @param timeId UUID of the current edited {@link TimeEvent} that should be updated.
     * @return Initialized fragment.
     */
    public static TimeEditFragment newInstance(int day, UUID timeId) {
        TimeEditFragment fragment = new TimeEditFragment();
        Bundle bundle = new Bundle();
        // "dayInt2" and "timeUuid" must match the keys read in onCreateView. The id may be null
        // for a new slot.
        bundle.putInt("dayInt2", day);
        bundle.putSerializable("timeUuid", timeId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Binds all pickers to the {@link TimeSpinner} button listeners.
     */
    private void bindPickers() {
        // One-element arrays let the anonymous click listener write these values, since captured
        // locals must be effectively final.
        final int[] startHour = new int[1];
        final int[] startMinute = new int[1];
        final int[] endHour = new int[1];
        final int[] endMinute = new int[1];

        //Check if existing or new time
        if (!this.isNew) {
            //Existing time from settings
            TimeEvent event = this.settings.findSlot(this.timeId);

            // findSlot is expected to return the event for this id; a null result would throw
            // here.
            startHour[0] = event.getStartHour();
            startMinute[0] = event.getStartMinute();
            endHour[0] = event.getEndHour();
            endMinute[0] = event.getEndMinute();
        } else {
            //Else new time from now
            LocalTime now = new LocalTime();

            // A new slot starts and ends at the current time, so it has zero length until the user
            // changes the pickers.
            startHour[0] = now.getHourOfDay();
            startMinute[0] = now.getMinuteOfHour();
            endHour[0] = now.getHourOfDay();
            endMinute[0] = now.getMinuteOfHour();
        }

        this.startPicker.setHour(startHour[0]);
        this.startPicker.setMinute(startMinute[0]);
        this.endPicker.setHour(endHour[0]);
        this.endPicker.setMinute(endMinute[0]);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns to the pager on the same day without saving anything.
                openDayPage(dayIndex);
            }
        });

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Read time
                startHour[0] = startPicker.getHour();
                // The values are read at click time, so they hold whatever the user last chose.
                startMinute[0] = startPicker.getMinute();
                endHour[0] = endPicker.getHour();
                endMinute[0] = endPicker.getMinute();

                Log.i(tag, "Time Start: " + startHour[0] + ":" + startMinute[0] + " End: " + endHour[0] + ":" + endMinute[0]);

                int errorCode;

                // An error code of 0 means success. Any other code is turned into a message by
                // TimeEventManager, and the screen stays open.
                if (isNew) {
                    //Create new time
                    errorCode = settings.addSlot(dayIndex, startHour[0], startMinute[0], endHour[0], endMinute[0]);
                } else {
                    errorCode = settings.updateSlot(timeId, startHour[0], startMinute[0], endHour[0], endMinute[0]);
                }
                Log.i(tag, "Error Code: " + errorCode);
                //Check if error or successfully set
                if (errorCode != 0) {
                    TimeEventManager timeManager = new TimeEventManager(getContext());

                    SettingsHelper.showInfoDialog(getContext(),
                            (String) getContext().getResources().getText(R.string.fragment_parent_child_dialog_time_error_title),
                            timeManager.getErrorMessage(errorCode));
                } else {
                    // The modified flag and the upload happen only after a successful add or
                    // update.
                    settings.setModified(true);
                    new SettingsUploader(getContext()).triggerUpdate(true, settings.getDeviceId());

                    //Returns to pager to display all days
                    openDayPage(dayIndex);
                }
            }
        });
    }

    /**
     * Opens a new {@link DayPagerFragment} for the given day.
     * Here the actual chosen day is the bundle argument.
     *
     * @param day Current selected day.
     */
    private void openDayPage(int day) {
        //Open day page fragment
        DayPagerFragment pagerFragment = DayPagerFragment.newInstance(day);
        ((FragmentNavigator) this.getActivity()).showFragment(pagerFragment);
    }

    /**
     * Creates a new view and invokes the UI setups.
     *
     * @see #bindPickers()
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_child_scheduler_time, container, false);

        //Buildup settings
        this.settings = ChildSettingsStore.getInstance();
        //Get Bundle arguments
        this.dayIndex = this.getArguments().getInt("dayInt2");
        // This is null when no id was passed, which is what marks the slot as new.
        this.timeId = (UUID) this.getArguments().getSerializable("timeUuid");
        //Check for argument existing
        //to determine between new time
        //or update existing time
        this.isNew = this.timeId == null;

        this.titleView = (TitleTextView) view.findViewById(R.id.fragment_parent_child_time_title);
        this.startPicker = (TimeSpinner) view.findViewById(R.id.fragment_parent_child_time_start_timespinner);
        this.endPicker = (TimeSpinner) view.findViewById(R.id.fragment_parent_child_time_end_timespinner);
        this.cancelButton = (Button) view.findViewById(R.id.fragment_parent_child_time_cancel_button);
        this.okButton = (Button) view.findViewById(R.id.fragment_parent_child_time_ok_button);

        if (this.isNew) {
            this.titleView.setText(R.string.fragment_parent_child_time_title_add);
        } else {
            this.titleView.setText(R.string.fragment_parent_child_time_title_edit);
        }

        // bindPickers runs here and again in onResume, so on every resume the pickers reset to the
        // stored or current time and unsaved picker changes are lost.
        this.bindPickers();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.bindPickers();

        //Catch back button
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only ACTION_UP of the back key is consumed, so one press opens the pager once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        openDayPage(dayIndex);
                        handled = true;
                    }
                }
                return handled;
            }
        });
    }
}
