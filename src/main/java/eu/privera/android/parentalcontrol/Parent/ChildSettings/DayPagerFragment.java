package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.SettingsHelper;

/**
 * A Pager based fragment, which can page through all of
 * the week days.
 * Each of the days will have an own {@link ChildSchedulerDayFragment}
 * which will display all of the time slots of that day.
 */
public class DayPagerFragment extends Fragment {

    /**
     * Listener for all day views.
     */
    DayPagerFragment.PageListener pageListener;
    /**
     * View pager which is initial set up by the xml definition.
     */
    ViewPager pager;
    /**
     * Current selected day from the bundle argument.
     * By default this will be <code>-5</code>, which means
     * that no day was passed.
     */
    private int selectedDay = -5;

    /**
     * Creates a new Instance of this fragment with starting day.
     *
     * @param selectableDay Day that should be selected, starting with <code>1</code>.
     * @return Instance of this created fragment.
     */
    public static DayPagerFragment newInstance(int selectableDay) {
        // The day is expected 1-based; onCreate subtracts 1 to get the page index.
        DayPagerFragment myFragment = new DayPagerFragment();

        Bundle args = new Bundle();
        // "dayInt" must match the key checked in onCreate.
        args.putInt("dayInt", selectableDay);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Creates a new listener, which is needed by all day fragments.
     */
    public DayPagerFragment() {
        // The listener is created once per fragment and handed to every day page the adapter
        // builds.
        this.pageListener = new DayPagerFragment.PageListener();
    }

    /**
     * Inflates the xml layout to this fragment.
     *
     * @param inflater           {@link LayoutInflater}
     * @param container          Parent View container
     * @param savedInstanceState Saved {@link Bundle} instance
     * @return View that should be displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_child_scheduler_pager, container, false);
        return view;
    }

    /**
     * Returns the context of this fragment.
     *
     * @return Context of this fragment.
     */
    public Context getPageContext() {
        return this.getContext();
    }

    /**
     * Reads the preselected day from the arguments.
     *
     * @param savedInstanceState {@link Bundle} with saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = this.getArguments();

        //Check for passed arguments, which is needed for pager
        if ((argument != null) && argument.containsKey("dayInt")) {
            // Converts the 1-based day to a 0-based page, for example 3 becomes page 2. A passed 0
            // gives -1, which is not the -5 sentinel, and ViewPager clamps it to the first page.
            selectedDay = this.getArguments().getInt("dayInt") - 1;
        }
    }

    /**
     * Resumes the view.
     * 
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        //Recreate view pager
        this.pager = (ViewPager) this.getView().findViewById(R.id.fragment_parent_child_scheduler_pager);
        // A pager that already shows a day keeps it when the screen resumes.
        if (this.pager.getAdapter() != null) {
            this.selectedDay = this.pager.getCurrentItem();
        }
        // The adapter is rebuilt on every resume, so the page count and titles follow the current
        // daily/weekly mode. Its pages belong to this fragment and end with it.
        FragmentManager fragmentManager = this.getChildFragmentManager();
        this.pager.setAdapter(new DayPagerAdapter(fragmentManager));
        // The day pages report to this pager, also pages rebuilt by the system.
        ChildSchedulerDayFragment.listener = this.pageListener;

        //Check for preselected day
        if(this.selectedDay != -5) {
            // -5 means no day was passed, and the pager then stays on its default first page.
            this.pager.setCurrentItem(this.selectedDay);
        }

        // super.onResume runs only after the pager is set up.
        super.onResume();
    }

    /**
     * An Adapter which is used by the {@link ViewPager}.
     * It will display all available days as tab headers.
     */
    private class DayPagerAdapter extends FragmentStatePagerAdapter {

        private ChildSettingsStore settings = ChildSettingsStore.getInstance();

        /**
         * Calls the super with {@link FragmentManager} reference.
         *
         * @param fm {@link FragmentManager} this fragment's child fragment manager.
         */
        DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Gets the {@link Fragment} reference to a specific item position.
         * Depending on the selected selection the fragment can have other arguments.
         *
         * @param position Current selected position
         * @return Initialized {@link Fragment}.
         */
        @Override
        public Fragment getItem(int position) {
           // Daily mode gives pages for days 1 to 7. Weekly mode has one page for day 0.
           return settings.isSchedulerDay()
                    ? ChildSchedulerDayFragment.newInstance(pageListener, position + 1)
                    : ChildSchedulerDayFragment.newInstance(pageListener, 0);
        }

        /**
         * Returns the count of days, which depends on the selected selection time.
         * With day selection these are seven items, otherwise one.
         *
         * @return Count of self selectable days.
         */
        @Override
        public int getCount() {
            // Must stay consistent with getItem and getPageTitle: 7 pages in daily mode, otherwise
            // 1.
            return settings.isSchedulerDay() ? 7 : 1;
        }

        /**
         * Creates the page title for a selected position.
         *
         * @param position Current selected position.
         * @return Name of the day as an {@link CharSequence}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The title day is offset the same way as in getItem, so the page and its title always
            // name the same day.
            return settings.isSchedulerDay()
                    ? SettingsHelper.getDayName(DayPagerFragment.this.getPageContext(), position + 1)
                    : SettingsHelper.getDayName(DayPagerFragment.this.getPageContext(), position);
        }
    }


    /**
     * A {@link ChildSchedulerDayFragment.DayChangeListener} which moves the pager to a changed day.
     */
    private final class PageListener implements ChildSchedulerDayFragment.DayChangeListener {

        /**
         * Days are counted from <code>1</code>.
         * This will change the day and selects the new position in the {@link ViewPager}.
         *
         * @param day Selected new day that should be shown.
         */
        @Override
        public void onDayChanged(int day) {
            // Day 1 maps to page 0 and day 7 to page 6; the change is animated. The pager must
            // already be set, which happens in onResume.
            DayPagerFragment.this.pager.setCurrentItem(day - 1, true);
        }
    }
}
