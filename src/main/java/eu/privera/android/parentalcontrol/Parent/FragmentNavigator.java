package eu.privera.android.parentalcontrol.Parent;

import android.support.v4.app.Fragment;

/*
* Activities that contain this fragment must implement this interface
* to handle interaction events.
*/

public interface FragmentNavigator {

	/**
	 * Shows the given fragment in place of the current one.
	 */
	void showFragment(Fragment fragment);

}
