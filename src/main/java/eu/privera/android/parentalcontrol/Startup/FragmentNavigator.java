/*
 * Lets a startup fragment ask its host activity to show another fragment, optionally added to the
 * back stack.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.support.v4.app.Fragment;

public interface FragmentNavigator {

    void showFragment(Fragment fragment, boolean addToBackStack);
}
