/*
 * Builds the fixed lists of menu entries for the settings screens from string resources and maps a
 * chosen entry's numeric id to a new Fragment. Each SettingItem gets an id, a localized title and
 * an icon written as a type/name resource path. The ids in childItems are exactly the cases
 * createChildFragment handles, and those in childShortItems are exactly the cases
 * createParentFragment handles. The same id means different screens in the two factories, so an id
 * has to be passed to the factory that matches its list.
 */
package eu.privera.android.parentalcontrol.Settings;

import android.content.Context;
import android.support.v4.app.Fragment;

import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildAdvanceSettingsFragment;
import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildTimerFragment;
import eu.privera.android.parentalcontrol.Parent.ChildSettings.SchedulerFragment;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.Child.AdvancedChildFragment;
import eu.privera.android.parentalcontrol.Settings.Child.AppSelectFragment;
import eu.privera.android.parentalcontrol.Settings.Child.ChildSchedulerFragment;
import eu.privera.android.parentalcontrol.Settings.Child.ParentChildLicenseFragment;
import eu.privera.android.parentalcontrol.Settings.Child.TimerFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsMenu {

	/**
	 * Only this list is created at declaration; the others are assigned in the constructor, so
	 * every list is non-null once construction finishes.
	 */
	private List<SettingItem> parentItems = new ArrayList<SettingItem>();
	private List<SettingItem> childItems;
	private List<SettingItem> childShortItems;
	private List<SettingItem> parentChildAdvanceItems;
	private List<SettingItem> uninstallItems;

	public SettingsMenu(Context context) {
		parentItems.add(new SettingItem(1, context.getString(R.string.fragment_start_app_mod_button_parent), "drawable/parent_penguin_icon"));
		parentItems.add(new SettingItem(2, context.getString(R.string.fragment_start_app_mod_button_child), "drawable/child_teddy_bear_icon"));

		childItems = new ArrayList<SettingItem>();
		// Entries are in list order, which is not id order: time limit with id 2 comes before
		// scheduler with id 1.
		childItems.add(new SettingItem(2, context.getString(R.string.fragment_settings_child_time_limit_title), "drawable/hourglass_icon"));
		childItems.add(new SettingItem(1, context.getString(R.string.fragment_settings_child_scheduler_title), "drawable/pie_icon3"));
		childItems.add(new SettingItem(5, context.getString(R.string.fragment_settings_child_app_list_title), "drawable/select_icon"));
		childItems.add(new SettingItem(3, context.getString(R.string.fragment_settings_child_license_title), "drawable/license_icon2"));
		childItems.add(new SettingItem(4, context.getString(R.string.fragment_settings_child_advance_title), "drawable/gears_icon"));

		childShortItems = new ArrayList<SettingItem>();
		childShortItems.add(new SettingItem(2, context.getString(R.string.fragment_settings_child_time_limit_title), "drawable/hourglass_icon"));
		childShortItems.add(new SettingItem(1, context.getString(R.string.fragment_settings_child_scheduler_title), "drawable/pie_icon3"));
		// Here id 3 is the advanced entry, while in childItems 3 is the license entry and 4 the
		// advanced one.
		childShortItems.add(new SettingItem(3, context.getString(R.string.fragment_settings_child_advance_title), "drawable/gears_icon"));

		parentChildAdvanceItems = new ArrayList<SettingItem>();
		parentChildAdvanceItems.add(new SettingItem(1, context.getString(R.string.fragment_parent_child_advance_settings_rename_dialog_title), "drawable/edit_icon"));
		parentChildAdvanceItems.add(new SettingItem(2, context.getString(R.string.fragment_parent_child_advance_settings_delete_button), "drawable/delete_icon"));

		uninstallItems = new ArrayList<SettingItem>();
		uninstallItems.add(new SettingItem(1, context.getString(R.string.fragment_settings_child_advance_uninstall_button), "drawable/stapler_remover_icon"));
	}

	public Fragment createChildFragment(int type) {
		Fragment fragment = null;
		// Ids outside 1 to 5 match no case, so the caller gets null.
		switch (type) {
			case 2:
				fragment = new TimerFragment();
				break;
			case 1:
				fragment = new ChildSchedulerFragment();
				break;
			case 3:
				fragment = new ParentChildLicenseFragment();
				break;
			case 4:
				fragment = new AdvancedChildFragment();
				break;
			case 5:
				fragment = new AppSelectFragment();
				break;
		}
		return fragment;
	}

	public List<SettingItem> getParentItems() {
		// Returns the stored list itself, so a caller's changes stay in this menu.
		return parentItems;
	}

	public Fragment createParentFragment(int type) {
		Fragment fragment = null;
		// Only ids 1 to 3 are handled; any other id returns null.
		switch (type) {
			case 2:
				fragment = new ChildTimerFragment();
				break;
			case 1:
				fragment = new SchedulerFragment();
				break;
			case 3:
				fragment = new ChildAdvanceSettingsFragment();
				break;
		}
		return fragment;
	}

	public List<SettingItem> getChildItems() {
		return childItems;
	}

	public List<SettingItem> getUninstallItems() {
		return uninstallItems;
	}

	public List<SettingItem> getChildShortItems() {
		return childShortItems;
	}

	public List<SettingItem> getParentChildAdvanceItems() {
		return parentChildAdvanceItems;
	}
}
