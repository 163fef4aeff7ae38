/*
 * Hosts the child settings in one or two panes, depending on which frames the inflated layout
 * contains. onePanel and frameId are derived on every create from whether the center frame exists.
 * A fresh start adds either a license or list fragment to the center frame, or
 * ChildSettingsFragment on the left with a license or TimerFragment on the right. replaceFragment
 * swaps whatever sits in frameId, and onSettingSelected uses SettingsMenu.createChildFragment only
 * in one-pane mode.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.SettingsMenu;

public class SettingsChildActivity extends AppCompatActivity implements FragmentHostListener, ChildSettingsListFragment.OnListSelectListener {

    private final String tag = this.getClass().getSimpleName();
    private SettingsMenu menu;
    private boolean onePanel;
    private int frameId;

    @Override
    public void replaceFragment(Fragment fragment) {
        // A null fragment is ignored. Otherwise the fragment's toString value serves as its tag in
        // the fragment manager.
        if (fragment != null) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(this.frameId, fragment, fragment.toString());
            ft.commit();
            Log.d(tag, "********* Replace with fragment: "+fragment.toString());
        }
    }


    @Override
    public void onSettingSelected(int index) {
        // In two-pane mode a selection is ignored here.
        if (this.onePanel) {
            Fragment fragment = this.menu.createChildFragment(index);
            this.replaceFragment(fragment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_child);

        Toolbar toolbar = (Toolbar) findViewById(R.id.general_toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.logo_back_36);
        this.onePanel = (findViewById(R.id.activity_settings_child_center_frame) != null);
        // Set also when the activity is recreated, as replaceFragment needs it.
        this.frameId = this.onePanel ? R.id.activity_settings_child_center_frame : R.id.activity_settings_child_right_frame;
        this.menu = new SettingsMenu(getApplicationContext());

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {

            // Any extras at all switch the first screen to the license fragment, whatever they
            // contain.
            boolean showLicense = (this.getIntent().getExtras() != null);

            if (this.onePanel) {
                Log.d(tag, ">>>>>>>>>>>>>> Child Settings - One Panel");

                this.frameId = R.id.activity_settings_child_center_frame;
                Fragment fragment;
                if (showLicense)
                    fragment = new ParentChildLicenseFragment();
                else
                    fragment = new ChildSettingsListFragment();

                // The intent extras are passed on as arguments only in the one-pane branch.
                fragment.setArguments(this.getIntent().getExtras());
                this.getSupportFragmentManager().beginTransaction().add(R.id.activity_settings_child_center_frame, fragment).commit();
            } else {
                Log.d(tag, ">>>>>>>>>>>>>> Child Settings - Two Panels");
                this.frameId = R.id.activity_settings_child_right_frame;
                ChildSettingsFragment fragment1 = new ChildSettingsFragment();
                // In two-pane mode the right pane shows the license when extras were given,
                // otherwise the timer.
                Fragment fragment2 = (showLicense) ? new ParentChildLicenseFragment() : new TimerFragment();
                this.getSupportFragmentManager().beginTransaction().add(R.id.activity_settings_child_left_frame, fragment1).add(R.id.activity_settings_child_right_frame, fragment2).commit();
            }
        }
    }
}
