/*
 * Hosts the child-settings screens in a single container and implements FragmentNavigator, so
 * fragments can swap what is shown. On first creation it reads "DeviceId" from the intent extras,
 * using 0 when there are none, and adds a ChildSettingsFragment for that device. showFragment
 * replaces the container without adding to the back stack, so returning to an earlier screen is
 * left to the fragments themselves.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import eu.privera.android.parentalcontrol.Parent.FragmentNavigator;
import eu.privera.android.parentalcontrol.R;

public class ChildSettingsActivity extends android.support.v7.app.AppCompatActivity implements FragmentNavigator {
    private final String tag = getClass().getSimpleName();

    /**
     * Set in onCreate before any fragment can call showFragment.
     */
    private int container_id; // Id of FrameLayout where fragments can be displayed


    @Override
    public void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in the container, tagged with fragment.toString(). Nothing is added
        // to the back stack, so the back key does not bring the previous fragment back.
        ft.replace(container_id, fragment, fragment.toString());
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_children_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.general_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_back_no_arow_36); // logo as back button
        container_id = R.id.activity_parent_children_settings_fragment_container;

        // After a recreation the fragment manager restores the fragments on its own; adding one
        // again here would put a second copy in the container.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            // With no extras the device id falls back to 0.
            long deviceId = bundle == null ? 0 : bundle.getLong("DeviceId");
            Fragment fragment = new ChildSettingsFragment();
            Bundle cargs = new Bundle();
            cargs.putLong("DeviceId", deviceId);
            fragment.setArguments(cargs);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(container_id, fragment);
            ft.commit();
        }
    }
}
