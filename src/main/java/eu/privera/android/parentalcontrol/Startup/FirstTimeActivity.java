/*
 * Hosts the first-start flow in one fragment container, starting with ModeSelectFragment and
 * letting fragments switch screens through showFragment.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import eu.privera.android.parentalcontrol.R;

// Startup activity shown on first start
public class FirstTimeActivity extends AppCompatActivity implements FragmentNavigator {

    private int containerId;

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId, fragment, fragment.toString());
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        containerId = R.id.activity_start_fragment_container;

        // After recreation the fragment manager restores the shown fragment, so adding only on a
        // fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.activity_start_fragment_container, new ModeSelectFragment());
            fragmentTransaction.commit();
        }
    }

}
