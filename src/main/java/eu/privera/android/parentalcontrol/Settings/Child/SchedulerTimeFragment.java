/*
 * Edits the start and end time of one scheduled event for a day, or creates a new one when no
 * event UUID is given. The day index and optional UUID come from the arguments built by
 * newInstance; setupPickers fills the spinners from the stored event or from the current time and
 * wires the buttons. OK passes the four values to TimeEventManager.addEvent or updateEvent, and a
 * nonzero result shows an error dialog, while zero, Cancel and Back all return to that day's
 * pager. When the two-pane right frame exists, the content gets side margins and the bottom text
 * is cleared.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;

import java.util.UUID;

import org.joda.time.LocalTime;

public class SchedulerTimeFragment extends Fragment {

    //------------------------------------------------------------
    // START Private Variables
    //------------------------------------------------------------

    private final String tag = this.getClass().getSimpleName();

    private TitleTextView titleView;
    private TimeSpinner startSpinner;
    private TimeSpinner endSpinner;
    private Button cancelButton;
    private Button okButton;

    /**
     * Taken from the arguments; passed to addEvent and used to return to that day's page.
     */
    private int dayIndex;
    /**
     * Null in add mode, otherwise the id of the event being edited.
     */
    private UUID timeUuid;
    private boolean isAddMode;
    private TimeEventManager screenLookService;

    //------------------------------------------------------------
    // END Private Variables
    //------------------------------------------------------------

    public static SchedulerTimeFragment newInstance(int dayInt, UUID timeUUID) {
        SchedulerTimeFragment fragment = new SchedulerTimeFragment();
        Bundle args = new Bundle();
        // The keys must match the ones read in onCreateView; a null UUID selects add mode.
        args.putInt("dayInt2", dayInt);
        args.putSerializable("timeUuid", timeUUID);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerTimeFragment *** onCreateView");

        screenLookService = new TimeEventManager(getContext());

        dayIndex = getArguments().getInt("dayInt2");
        timeUuid = (UUID) getArguments().getSerializable("timeUuid");
        // A missing UUID means a new event, which changes the title, the first times shown and the
        // save call.
        if (timeUuid == null) {
            isAddMode = true;
        } else {
            isAddMode = false;
        }

        View view = inflater.inflate(R.layout.fragment_settings_child_scheduler_time, container, false);

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.fragment_settings_child_time_picker_content);
        TextView bottomTextView = (TextView) view.findViewById(R.id.fragment_settings_child_scheduler_timer_bottom_textview);
        // The right frame only exists in the two-pane layout; there the content gets 20 dp side
        // margins, e.g. 40 px at density 2.0.
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            layout.setLayoutParams(layoutParams);
            bottomTextView.setText("");
        }

        titleView = (TitleTextView) view.findViewById(R.id.fragment_settings_child_time_picker_title);

        startSpinner = (TimeSpinner) view.findViewById(R.id.fragment_settings_child_time_start_timespinner);
        endSpinner = (TimeSpinner) view.findViewById(R.id.fragment_settings_child_time_end_timespinner);

        cancelButton = (Button) view.findViewById(R.id.fragment_settings_child_time_cancel_button);
        okButton = (Button) view.findViewById(R.id.fragment_settings_child_time_ok_button);

        if (isAddMode) {
            titleView.setText(R.string.fragment_settings_child_time_title_add);
        } else {
            titleView.setText(R.string.fragment_settings_child_time_title_edit);
        }
        // Called again in onResume, so the spinners are filled twice on first display.
        setupPickers();

        return view;
    }

    @Override
    public void onResume() {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerTimeFragment *** onResume");
        super.onResume();

        // Reloads the spinners from the stored event or the current time, so times left unsaved
        // are reset whenever the screen resumes.
        setupPickers();

        // The view needs to be focusable and focused to get key events; acting only on ACTION_UP
        // handles one Back press once, and returning true consumes it.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v1, int keyCode, KeyEvent event) {
                boolean result = false;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        showDayFragment(dayIndex);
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

    private void setupPickers() {

        // Shared with the OK handler below, in the order start hour, start minute, end hour, end
        // minute.
        final int values[] = new int[4];

        if (!isAddMode) {
            // Edit mode shows the stored times of the event with this UUID.
            TimeEvent event = screenLookService.getEvent(timeUuid);
            values[0] = event.getStartHour();
            values[1] = event.getStartMinute();
            values[2] = event.getEndHour();
            values[3] = event.getEndMinute();
        } else {
            // Add mode starts both spinners at the current time, e.g. 14:05 for both start and
            // end.
            LocalTime now = new LocalTime();
            values[0] = now.getHourOfDay();
            values[1] = now.getMinuteOfHour();
            values[2] = now.getHourOfDay();
            values[3] = now.getMinuteOfHour();
        }

        startSpinner.setHour(values[0]);
        startSpinner.setMinute(values[1]);
        endSpinner.setHour(values[2]);
        endSpinner.setMinute(values[3]);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayFragment(dayIndex);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                values[0] = startSpinner.getHour();
                values[1] = startSpinner.getMinute();
                values[2] = endSpinner.getHour();
                values[3] = endSpinner.getMinute();
                Log.i(tag, "Time Start: " + values[0] + ":" + values[1] + " End: " + values[2] + ":" + values[3]);

                int result;
                if (isAddMode) {
                    result = screenLookService.addEvent(dayIndex, values[0], values[1], values[2], values[3]);
                } else {
                    result = screenLookService.updateEvent(timeUuid, values[0], values[1], values[2], values[3]);
                }
                Log.i(tag, "Error Code: " + result);
                // Zero means success and leads back to the day; any other code becomes a message
                // via getErrorMessage, and this screen stays open for a new try.
                if (result != 0) {
                    SettingsHelper.showInfoDialog(
                            getContext(),
                            (String) getContext().getResources().getText(R.string.fragment_settings_child_dialog_time_error_title),
                            screenLookService.getErrorMessage(result)
                    );
                } else {
                    showDayFragment(dayIndex);
                }
            }
        });
    }

    /**
     * Replaces whichever frame holds this screen: the right one in two-pane mode, the center one
     * otherwise.
     */
    private void showDayFragment(final int dayInt) {
        ChildSchedulerPagerFragment fragment = ChildSchedulerPagerFragment.newInstance(dayInt);

        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            trans.replace(R.id.activity_settings_child_right_frame, fragment);
            trans.commit();
        } else {
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            trans.replace(R.id.activity_settings_child_center_frame, fragment);
            trans.commit();
        }
    }

    //------------------------------------------------------------
    // END Private Methods
    //------------------------------------------------------------
}
