/*
 * Shows one weekday's time ranges from the schedule store as a list, with arrows to step to
 * neighbouring days, an add button, and edit and delete buttons on each row. onCreate reads the
 * day number from the arguments and opens the store. Each onResume calls refresh, which reloads
 * that day's events, sorts them through a new adapter, shows the arrows and sets the day title.
 * Moving to another day goes through the static DayChangeListener. Editing, adding and the back
 * key replace the right frame with another fragment when the activity has that frame, and the
 * center frame otherwise.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SchedulerDayFragment extends Fragment{

    /**
     * Log tag taken from the runtime class's simple name, so a subclass would log under its own
     * name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Weekday number read from the arguments, used in the 1 to 7 range by refresh and shifted by
     * one by the arrow buttons.
     */
    private int day;
    /**
     * Replaced on each refresh and sorted in place by TimeAdapter, so row positions index straight
     * into this list.
     */
    private List<TimeEvent> entries;
    private TitleTextView titleView;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private RecyclerView recyclerView;
    /**
     * Created in onCreate and used to load events in refresh and to delete them from the dialog.
     */
    private TimeEventManager scheduleStore;

    // Shared by all instances; set by the most recent newInstance call and again by the resumed
    // ChildSchedulerPagerFragment, also for pages the system rebuilt without newInstance
    static DayChangeListener dayListener;

    /**
     * Public no-argument constructor so the framework can rebuild the fragment; its state comes
     * only from the arguments bundle.
     */
    public SchedulerDayFragment(){}

    /**
     * Stores the day under "dayInt", which onCreate reads back. The listener goes into the static
     * field rather than the bundle, so it is not kept per instance.
     */
    public static SchedulerDayFragment newInstance(DayChangeListener listener, int day){
        SchedulerDayFragment fragment = new SchedulerDayFragment();
        dayListener = listener;
        Bundle arguments = new Bundle();
        arguments.putInt("dayInt", day);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A null id opens the editor for a new event; a UUID opens an existing one. If the activity
     * layout has a right frame, the editor goes there (two panes); otherwise it replaces the
     * center frame.
     */
    private void showTimeEditor(int day, UUID id){
        SchedulerTimeFragment edit;
        edit = SchedulerTimeFragment.newInstance(day, id);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction FT = fragmentManager.beginTransaction();
        if(getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            FT.replace(R.id.activity_settings_child_right_frame, edit);
            FT.commit();
        }
        else{
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            FT.replace(R.id.activity_settings_child_center_frame, edit);
            FT.commit();
        }
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so deletes and edits show
     * up after a reload.
     */
    private void refresh(){
        entries = scheduleStore.getEventsForDay(day, false);
        // Visibility is only switched on here. Day 1 gets just the next arrow, day 7 just the
        // previous one, and days 2 to 6 get both.
        if(day == 1) nextButton.setVisibility(View.VISIBLE);
        if(day == 7) previousButton.setVisibility(View.VISIBLE);
        if((day > 1) && (day < 7)){
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(SettingsHelper.getDayName(getContext(), day));
        // The adapter sorts the same list object that entries refers to, so the click handlers and
        // the displayed order stay in step.
        TimeAdapter adapter = new TimeAdapter(entries);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Uses the same pane choice as showTimeEditor: the right frame when it exists, the center
     * frame otherwise.
     */
    private void showDayList(){
        ChildSchedulerFragment schedulerFragment;
        schedulerFragment = new ChildSchedulerFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction FT = fragmentManager.beginTransaction();
        if(getActivity().findViewById(R.id.activity_settings_child_right_frame) != null) {
            Log.d("PROGRAM", ">>>>>>>>>> TWO PANELS ");
            FT.replace(R.id.activity_settings_child_right_frame, schedulerFragment);
            FT.commit();
        }
        else{
            Log.d("PROGRAM", ">>>>>>>>>> ONE PANELS ");
            FT.replace(R.id.activity_settings_child_center_frame, schedulerFragment);
            FT.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerDayFragment *** onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_child_scheduler_day, container, false);
        titleView = (TitleTextView) view.findViewById(R.id.fragment_settings_child_scheduler_day_title);
        previousButton = (ImageButton)view.findViewById(R.id.fragment_settings_child_scheduler_day_title_left_button);
        nextButton = (ImageButton)view.findViewById(R.id.fragment_settings_child_scheduler_day_title_right_button);
        Button addButton = (Button)view.findViewById(R.id.fragment_settings_child_scheduler_day_add_button);
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_settings_child_scheduler_day_recycler_view);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the listener for the day before. For day 3 this passes 2, and the listener
                // decides what page to show.
                dayListener.onDayChanged(day - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayListener.onDayChanged(day + 1);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null id tells the editor to create a new event for this day.
                showTimeEditor(day, null);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerDayFragment *** onCreate");
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        day = getArguments().getInt("dayInt");
        scheduleStore = new TimeEventManager(getContext());
    }

    @Override
    public void onResume() {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerDayFragment *** onResume");
        super.onResume();
        // Runs on every resume, so returning from the editor reloads the edited events.
        refresh();

        // The root view must be focusable and focused, or it never receives the key events handled
        // below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one back press opens the day list once.
                // Returning true consumes it so the activity does not also handle back.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        showDayList();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // -----------
    // TimeAdapter
    // -----------

    private class TimeAdapter extends RecyclerView.Adapter{

        /**
         * Same list object as the fragment's entries; it is not copied.
         */
        private List<TimeEvent> items;

        TimeAdapter(List<TimeEvent> items){
            this.items = items;
            // Collections.sort sorts in place using TimeEvent's natural ordering, so it also
            // reorders entries.
            Collections.sort(this.items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bind((TimeViewHolder)viewHolder, i);
        }

        /**
         * Inflates one row with attachToRoot false, since the RecyclerView attaches rows itself.
         */
        public TimeViewHolder createHolder(ViewGroup viewGroup, int viewType) {
            Log.d(tag, "******* Fragment: SettingsChildSchedulerDayFragment *** onCreateViewHolder");
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings_child_scheduler_list_time_item, viewGroup, false);
            return new TimeViewHolder(view);
        }

        public void bind(TimeViewHolder viewHolder, int i) {
            viewHolder.setItem(items.get(i));
        }
    }

    // --------------
    // TimeViewHolder
    // --------------

    private class TimeViewHolder extends RecyclerView.ViewHolder{

        private TextView startView;
        private TextView endView;
        private ImageButton editButton;
        private ImageButton deleteButton;
        /**
         * The event currently bound to this row, replaced in setItem whenever the holder is
         * reused.
         */
        private TimeEvent entry;

        TimeViewHolder (View itemView) {
            super(itemView);
            startView = (TextView) itemView.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_start_text_view);
            endView = (TextView) itemView.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_end_text_view);
            editButton = (ImageButton) itemView.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_edit_button);
            deleteButton = (ImageButton) itemView.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_delete_button);

            editButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // getAdapterPosition is read at click time, not bind time, so it matches the
                     // row's current place in the sorted entries.
                     showTimeEditor(day, entries.get(getAdapterPosition()).getUuid());
                 }
             });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The UUID is captured before the dialog opens, so OK deletes this event even
                    // if the list is rebuilt in the meantime.
                    final UUID id = entries.get(getAdapterPosition()).getUuid();
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so back or an outside tap cannot close it; only OK or Cancel
                    // dismiss it.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_ok_cancel);
                    final ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_ok_cancel_icon);
                    final TitleTextView titleView = (TitleTextView) dialog.findViewById(R.id.dialog_ok_cancel_title);
                    TextView messageView = (TextView) dialog.findViewById(R.id.dialog_ok_cancel_message);
                    Button ok = (Button) dialog.findViewById(R.id.dialog_ok_cancel_ok_button);
                    Button cancel = (Button) dialog.findViewById(R.id.dialog_ok_cancel_cancel_button);
                    icon.setImageResource(R.drawable.danger_icon);
                    titleView.setText(R.string.recycler_view_scheduler_dialog_delete_title);
                    // The message is the resource text with the event's toString appended
                    // directly, with no separator added.
                    messageView.setText(getString(R.string.recycler_view_scheduler_dialog_delete_message) + entries.get(getAdapterPosition()).toString());
                    messageView.setPadding(10,3,10,3);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes by UUID, then refresh reloads the day and installs a new
                            // adapter without the removed event.
                            scheduleStore.deleteEvent(id);
                            refresh();
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        void setItem(TimeEvent item){

            entry = item;
            // Zero-pads both fields to two digits, so hour 7 and minute 5 show as "07:05".
            startView.setText(String.format("%02d:%02d", entry.getStartHour(), entry.getStartMinute()));
            endView.setText(String.format("%02d:%02d", entry.getEndHour(), entry.getEndMinute()));
        }
    }

    //------------------------------
    //Interface: Day Change listener
    //------------------------------

    public interface DayChangeListener {
        /**
         * Receives the requested day number, already shifted by one from the current page.
         */
        void onDayChanged(int value);
    }
}
