/*
 * Hosts a ViewPager of SchedulerDayFragment pages. In daily mode there are seven pages, one per
 * day; in weekly mode there is a single page for the whole week, as ParentalSettings reports.
 * newInstance stores a 1-based day in the arguments, and onCreate turns it into a 0-based page
 * index, with -5 meaning no page was requested. onResume builds a new adapter each time, keeps the
 * current page once an adapter already exists, and sets the shared listener through which day
 * pages move the pager.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;

public class ChildSchedulerPagerFragment extends Fragment {

    /**
     * Tag for debugging
     */
    private final String tag = this.getClass().getSimpleName();

    ViewPager pager;
    /**
     * -5 means no page was requested, and onResume then leaves the pager on its first page.
     */
    private int selectedDay = -5;
    DaySelectListener dayListener = new DaySelectListener();

    private final class DaySelectListener implements SchedulerDayFragment.DayChangeListener {

        @Override
        public void onDayChanged(int day) {

            // The day is 1-based and the pages are 0-based, so day 3 opens page 2. Day 0 gives -1,
            // which ViewPager clamps to the first page. pager is set only in onResume, so this
            // works after the first resume.
            pager.setCurrentItem(day - 1, true);

        }

    }

    /**
     * Creates proper name of weekdays according to device language.
     */
    private String getDayName(Context context, int day){

        String msg;

        switch (day){

            case 0 :
                msg = context.getString(R.string.day_of_week_0);
                break;

            case 1 :
                msg = context.getString(R.string.day_of_week_1);
                break;

            case 2 :
                msg = context.getString(R.string.day_of_week_2);
                break;

            case 3 :
                msg = context.getString(R.string.day_of_week_3);
                break;

            case 4 :
                msg = context.getString(R.string.day_of_week_4);
                break;

            case 5 :
                msg = context.getString(R.string.day_of_week_5);
                break;

            case 6 :
                msg = context.getString(R.string.day_of_week_6);
                break;

            case 7 :
                msg = context.getString(R.string.day_of_week_7);
                break;

            default:
                msg = "";
                break;

        }

        return msg;

    }

    /**
     * Stores the day under "dayInt"; onCreate subtracts one from it, so day 1 selects page 0.
     */
    public static ChildSchedulerPagerFragment newInstance(int day){

        ChildSchedulerPagerFragment childSchedulerPagerFragment = new ChildSchedulerPagerFragment();

        Bundle args = new Bundle();

        args.putInt("dayInt", day);

        childSchedulerPagerFragment.setArguments(args);

        return childSchedulerPagerFragment;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(tag, "******* Fragment: SettingsChildSchedulerPagerFragment *** onCreateView");

        // Inflate the layout for this fragment
        View MainView = inflater.inflate(R.layout.fragment_settings_child_scheduler_pager, container, false);

        RelativeLayout contentLayout = (RelativeLayout) MainView.findViewById(R.id.fragment_settings_child_scheduler_pager_content);
        TextView bottomTextView = (TextView) MainView.findViewById(R.id.fragment_settings_child_scheduler_pager_bottom_textview);

        if (getActivity().findViewById(R.id.activity_settings_child_right_frame) != null){
            //two panels
            //setup margin to RIGHT frame (contentLayout)
            //get pixel density
            float scale = getContext().getResources().getDisplayMetrics().density;
            //change margin
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins((int) (20 * scale), 0, (int) (20 * scale), 0);
            contentLayout.setLayoutParams(params);

            //hide bottom text
            bottomTextView.setText("");

        }

        return MainView;

    }

    public Context getHostContext(){
        return getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(tag, "******* Fragment: SettingsChildSchedulerPagerFragment *** onCreate");

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("dayInt")){

            // For example, dayInt 3 gives selectedDay 2, the third page in daily mode; in weekly
            // mode ViewPager clamps it to the only page.
            selectedDay = getArguments().getInt("dayInt") - 1;
        }
    }

    @Override
    public void onResume() {
        Log.d(tag, "******* Fragment: SettingsChildSchedulerPagerFragment *** onResume");

        pager = (ViewPager) getView().findViewById(R.id.fragment_settings_child_scheduler_pager_pager);
        // A pager that already shows a day keeps it when the screen resumes.
        if (pager.getAdapter() != null) {
            // On later resumes, the page the user was on overrides the page from the arguments.
            selectedDay = pager.getCurrentItem();
        }

        //Create Adapter; its pages belong to this fragment and end with it
        FragmentManager fm = getChildFragmentManager();
        // The pages are owned by the child fragment manager. A new adapter on every resume makes
        // the pager query the page count again, so a change between daily and weekly mode shows
        // up.
        final SchedulerPagerAdapter spa = new SchedulerPagerAdapter(fm);
        pager.setAdapter(spa);
        // The day pages report to this pager, also pages rebuilt by the system.
        SchedulerDayFragment.dayListener = dayListener;

        // setCurrentItem is skipped while no page was requested or remembered.
        if (selectedDay != -5){
            pager.setCurrentItem(selectedDay);
        }

        super.onResume();
    }

    private class SchedulerPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The settings are fetched once, when the adapter is built; getItem, getCount and
         * getPageTitle read the mode from them on every call.
         */
        private ParentalSettings settings = ParentalSettings.getInstance(getContext());

        SchedulerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // In daily mode, page i shows day i + 1, so page 0 is day 1; in weekly mode, the
            // single page shows day 0.
            if (settings.isSchedulerDaily()) {
                //days are separately
                return SchedulerDayFragment.newInstance(dayListener, i + 1);

            } else {
                //in week mode : 0 - for all week
                return SchedulerDayFragment.newInstance(dayListener, 0);

            }

        }

        @Override
        public int getCount() {

            if (settings.isSchedulerDaily()) {
                //days are separately
                return 7;

            } else {
                //one page for all weekdays
                return 1;

            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            // In daily mode, position 0 is titled with day_of_week_1; in weekly mode, the single
            // page uses day_of_week_0.
            if (settings.isSchedulerDaily()){
                return getDayName(getHostContext(), position + 1);
            } else {
                return getDayName(getHostContext(), position);
            }

        }

    }

}
