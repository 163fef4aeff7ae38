/*
 * Shows one day's time slots for the child, read from the shared ChildSettingsStore, in a sorted
 * RecyclerView list. The day arrives as a fragment argument. onCreate must run before onResume,
 * which fills the list once the views from onCreateView exist. The arrow buttons hand day ± 1 to
 * the static DayChangeListener. The add and edit buttons open TimeEditFragment, and the back key
 * returns to SchedulerFragment. Deleting a slot asks for confirmation, removes it from the store,
 * starts a settings upload for the device and rebuilds the list.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;
import eu.privera.android.parentalcontrol.Settings.TitleTextView;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ChildSchedulerDayFragment extends Fragment
{
    /**
     * Static, so the listener given to the latest newInstance call is the one every instance of
     * this fragment uses; the resumed DayPagerFragment sets it again, also for pages the system
     * rebuilt without newInstance.
     */
    static DayChangeListener listener;

    /**
     * Store singleton taken in onCreate; slots are read from it and removed through it, and it
     * also supplies the device id for uploads.
     */
    private ChildSettingsStore scheduler;
    /**
     * Day number from 1 to 7, restored from the "dayInt" argument, so it survives the system
     * rebuilding the fragment.
     */
    private int day;
    /**
     * The same list object the adapter sorts in place, so an adapter position indexes this list
     * directly in the edit and delete handlers.
     */
    private List<TimeEvent> times;
    private TitleTextView title;
    private ImageButton rightButton;
    private ImageButton leftButton;
    private RecyclerView recyclerView;

    /**
     * Keeps the day in the arguments bundle rather than a field, so onCreate can read it back even
     * after recreation; the listener is only stored statically.
     */
    public static ChildSchedulerDayFragment newInstance (DayChangeListener listener, int day)
    {
        ChildSchedulerDayFragment fragment = new ChildSchedulerDayFragment ();
        ChildSchedulerDayFragment.listener = listener;

        Bundle bundle = new Bundle ();
        bundle.putInt ("dayInt", day);
        fragment.setArguments (bundle);
        return (fragment);
    }

    /**
     * A null timeUuid, as passed by the add button, opens the editor for a new slot; the edit
     * button passes the uuid of an existing slot.
     */
    private void openTimeEditor (int day, UUID timeUuid)
    {
        TimeEditFragment resultFragment = TimeEditFragment.newInstance (day, timeUuid);
        ((FragmentNavigator) this.getActivity ()).showFragment (resultFragment);
    }

    /**
     * Uses the views from onCreateView and the store from onCreate, so it is first called from
     * onResume; the delete dialog calls it again after a removal.
     */
    private void updateList ()
    {
        this.times = this.scheduler.getSlotsForDay (this.day, false);
        // Day 1 only shows the right arrow and day 7 only the left, so the listeners are never
        // asked for day 0 or 8. No branch hides a button; what the others show at the edges comes
        // from the layout.
        if (this.day == 1)
        {
            this.rightButton.setVisibility (View.VISIBLE);
        }
        if (this.day == 7)
        {
            this.leftButton.setVisibility (View.VISIBLE);
        }
        if ((this.day > 1) && (this.day < 7))
        {
            this.leftButton.setVisibility (View.VISIBLE);
            this.rightButton.setVisibility (View.VISIBLE);
        }
        this.title.setText (SettingsHelper.getDayName (this.getContext (), this.day));

        // A fresh adapter is set on every refresh instead of notifying the old one, which also
        // re-sorts the newly fetched list.
        final TimeSlotAdapter adapter = new TimeSlotAdapter (this.times);
        this.recyclerView.setAdapter (adapter);
    }

    /**
     * Leaving the day view always goes back to a new SchedulerFragment rather than popping a back
     * stack.
     */
    private void openSchedulerList ()
    {
        SchedulerFragment resultFragment = new SchedulerFragment ();
        ((FragmentNavigator) this.getActivity ()).showFragment (resultFragment);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate (R.layout.fragment_parent_child_scheduler_day, container, false);
        this.title = (TitleTextView) view.findViewById (R.id.fragment_parent_child_scheduler_day_title);
        this.leftButton = (ImageButton) view.findViewById (R.id.fragment_parent_child_scheduler_day_title_left_button);
        this.rightButton = (ImageButton) view.findViewById (R.id.fragment_parent_child_scheduler_day_title_right_button);
        Button addButton = (Button) view.findViewById (R.id.fragment_parent_child_scheduler_day_add_button);
        this.recyclerView = (RecyclerView) view.findViewById (R.id.fragment_parent_child_scheduler_day_recycler_view);

        // Both arrows report day ± 1, for example 3 becomes 2 or 4, and leave the page change to
        // the listener instead of changing this fragment's day.
        this.leftButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                ChildSchedulerDayFragment.listener.onDayChanged (ChildSchedulerDayFragment.this.day - 1);
            }
        });

        this.rightButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                ChildSchedulerDayFragment.listener.onDayChanged (ChildSchedulerDayFragment.this.day + 1);
            }
        });

        addButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                ChildSchedulerDayFragment.this.openTimeEditor (ChildSchedulerDayFragment.this.day, null);
            }
        });

        // RecyclerView shows nothing without a layout manager, so it is set here before updateList
        // attaches an adapter.
        this.recyclerView.setLayoutManager (new LinearLayoutManager (this.getActivity ()));

        return view;
    }

    // Reads the day passed in the arguments.
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        this.day = this.getArguments ().getInt ("dayInt");
        this.scheduler = ChildSettingsStore.getInstance ();
    }

    // Refreshes the list and makes the back key return to the scheduler.
    @Override
    public void onResume ()
    {
        super.onResume ();

        this.updateList ();

        // The root view has to be focusable and focused, or it never receives the key events the
        // listener below handles.
        this.getView ().setFocusableInTouchMode (true);
        this.getView ().requestFocus ();

        this.getView ().setOnKeyListener (new View.OnKeyListener ()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                boolean result = true;

                // Only the key-up of Back is consumed and navigates, so one press opens the
                // scheduler list once; all other keys are passed on.
                if ((event.getAction () == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK))
                {
                    ChildSchedulerDayFragment.this.openSchedulerList ();
                }
                else
                {
                    result = false;
                }

                return (result);
            }
        });
    }

    /**
     * Called with the day the user moved to; whoever implements it switches the visible page.
     */
    public interface DayChangeListener
    {
        void onDayChanged (int newDay);
    }

    private class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotViewHolder>
    {
        private List<TimeEvent> items;

        TimeSlotAdapter (List<TimeEvent> items)
        {
            super ();
            this.items = items;
            // Sorts the caller's list itself, not a copy, using the natural order of TimeEvent,
            // which keeps the times field in display order too.
            Collections.sort (this.items);
        }

        @Override
        public int getItemCount ()
        {
            return (this.items.size ());
        }

        @Override
        public TimeSlotViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            return (this.createTimeSlotView (parent, viewType));
        }

        @Override
        public void onBindViewHolder (TimeSlotViewHolder holder, int position)
        {
            TimeEvent time = this.items.get (position);
            holder.bind (time);
        }

        /**
         * Inflates one row per view holder; every row uses the same layout, whatever the viewType.
         */
        public TimeSlotViewHolder createTimeSlotView (ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from (ChildSchedulerDayFragment.this.getActivity ());

            View view = inflater.inflate (R.layout.fragment_parent_child_scheduler_list_time_item, parent, false);

            return (new TimeSlotViewHolder (view));
        }
    }

    /**
     * Row view; its click handlers look up the slot through the fragment's times list at the
     * current adapter position.
     */
    private class TimeSlotViewHolder extends RecyclerView.ViewHolder
    {
        private TextView startText;
        private TextView endText;
        private ImageButton editButton;
        private ImageButton deleteButton;
        /**
         * Set by bind for formatting only; the buttons do not read it.
         */
        private TimeEvent time;

        TimeSlotViewHolder (View itemView)
        {
            super (itemView);

            this.startText = (TextView) itemView.findViewById (R.id.fragment_parent_child_scheduler_list_item_time_start_text_view);
            this.endText = (TextView) itemView.findViewById (R.id.fragment_parent_child_scheduler_list_item_time_end_text_view);
            this.editButton = (ImageButton) itemView.findViewById (R.id.fragment_parent_child_scheduler_list_item_time_edit_button);
            this.deleteButton = (ImageButton) itemView.findViewById (R.id.fragment_parent_child_scheduler_list_item_time_delete_button);

            this.editButton.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    // Passes the uuid of the row's current slot, so the editor opens that slot
                    // rather than a new one.
                    ChildSchedulerDayFragment.this.openTimeEditor (ChildSchedulerDayFragment.this.day,
                                                                   ChildSchedulerDayFragment.this.times.get (TimeSlotViewHolder.this.getAdapterPosition ())
                                                                                                .getUuid ());
                }
            });
            this.deleteButton.setOnClickListener (new View.OnClickListener ()
            {
                public void onClick (View v)
                {
                    // The id is captured when the dialog opens, so the OK handler removes the slot
                    // that was tapped even if the list changes before confirming.
                    final UUID id = ChildSchedulerDayFragment.this.times.get (TimeSlotViewHolder.this.getAdapterPosition ()).getUuid ();
                    final Dialog dialog = new Dialog (ChildSchedulerDayFragment.this.getContext ());
                    dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
                    // The dialog is not cancelable, so only OK or Cancel can close it.
                    dialog.setCancelable (false);
                    dialog.setContentView (R.layout.dialog_ok_cancel);

                    ImageView icon = (ImageView) dialog.findViewById (R.id.dialog_ok_cancel_icon);
                    TitleTextView titleView = (TitleTextView) dialog.findViewById (R.id.dialog_ok_cancel_title);
                    TextView messageView = (TextView) dialog.findViewById (R.id.dialog_ok_cancel_message);
                    Button okBtn = (Button) dialog.findViewById (R.id.dialog_ok_cancel_ok_button);
                    Button cancelBtn = (Button) dialog.findViewById (R.id.dialog_ok_cancel_cancel_button);
                    icon.setImageResource (R.drawable.danger_icon);
                    titleView.setText (R.string.recycler_view_scheduler_dialog_delete_title);
                    String tmp = ChildSchedulerDayFragment.this.getString (R.string.recycler_view_scheduler_dialog_delete_message);
                    // The message is the localized prefix followed by the slot's toString, with no
                    // separator added here.
                    messageView.setText (tmp + ChildSchedulerDayFragment.this.times.get (TimeSlotViewHolder.this.getAdapterPosition ()).toString ());
                    messageView.setPadding (10, 3, 10, 3);

                    okBtn.setOnClickListener (new View.OnClickListener ()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            // Removes the slot, then starts an upload for this device so the
                            // change is sent, then refreshes the list before closing the dialog.
                            ChildSchedulerDayFragment.this.scheduler.removeSlot (id);
                            SettingsUploader uploader = new SettingsUploader (ChildSchedulerDayFragment.this.getContext ());
                            uploader.triggerUpdate (true, ChildSchedulerDayFragment.this.scheduler.getDeviceId ());
                            ChildSchedulerDayFragment.this.updateList ();

                            dialog.dismiss ();
                        }
                    });

                    cancelBtn.setOnClickListener (new View.OnClickListener ()
                    {
                        @Override
                        public void onClick (View v)

                        {
                            dialog.dismiss ();
                        }
                    });

                    dialog.show ();
                }
            });
        }

        /**
         * Shows start and end as zero-padded hours and minutes; for example 7:05 to 19:30 shows as
         * "07:05" and "19:30".
         */
        void bind (TimeEvent time)
        {
            this.time = time;

            this.startText.setText (String.format ("%02d:%02d", this.time.getStartHour (), this.time.getStartMinute ()));
            this.endText.setText (String.format ("%02d:%02d", this.time.getEndHour (), this.time.getEndMinute ()));
        }
    }
}
