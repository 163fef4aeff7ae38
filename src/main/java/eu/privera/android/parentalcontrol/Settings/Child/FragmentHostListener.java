/*
 * Lets a hosted fragment ask its activity to swap in another fragment; SettingsChildActivity
 * implements it.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import android.support.v4.app.Fragment;

public interface FragmentHostListener {

    void replaceFragment(Fragment fragment);
}
