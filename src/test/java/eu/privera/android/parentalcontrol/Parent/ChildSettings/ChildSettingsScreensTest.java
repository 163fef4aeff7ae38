/*
 * Drives the parent's settings screens for two child devices under Robolectric and checks both
 * what the screens show and what the test server ends up storing for each device. Each test starts
 * from parentWithTwoChildren, opens a device through the "Settings" item of its row in the device
 * list, and follows the activity that click starts. The field list is the state the helpers share:
 * openSettings reads rows from it, so a test must set it first (openLicensed sets it itself). The
 * private helpers at the end wrap the scheduler's day pager, the time period editor, the rename
 * dialog and reading back the stored settings document.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.privera.android.parentalcontrol.Parent.ParentTest;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.StartApp;
import eu.privera.android.parentalcontrol.Startup.UpdatePasswordActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A child device's settings as the parent sets them. */
public class ChildSettingsScreensTest extends ParentTest {

	/**
	 * Text a gated screen shows while no licence is set; openLicensed expects it before the
	 * licence is set and expects it gone after.
	 */
	private static final String NO_LICENSE = "A valid license is required for this feature.";

	/**
	 * Device list activity that openSettings and the row clicks search; each test assigns it
	 * before opening a device.
	 */
	private SelectChildDeviceActivity list;

	/** The menu of a device, with that device's settings downloaded and nothing of another's. */
	@Test
	public void menuShowsTheDownloadedSettingsOfEachDevice() throws Exception {
		list = parentWithTwoChildren();
		// Tom's device sends its own settings, as a child device does.
		String tomSettings = "{\"scheduler\":{\"schedulerOn\":true,\"schedulerDay\":true,\"timeTasks\":[]},"
				+ "\"timer\":{\"timerOn\":true,\"timerDuration\":95},\"advanced\":{\"soundLock\":true}}";
		// Tom's settings are sent under Tom's own token, so only Tom's stored document changes,
		// and the "success" check ensures they are stored before the parent screen loads them.
		assertEquals("success", new ServerRequests(context)
				.sendChildSettings(userId, deviceTokens.get(tomId), "2024-03-04 10:00:00", tomSettings).getString("info"));

		Activity tom = openSettings("Tom_tablet");
		assertEquals("[Parental Control, Time limit, Scheduler, Advanced]", StartApp.texts(screen(tom)).toString());
		click(screen(tom), "Time limit");
		// The 95 stored minutes show as 1 hour 35 minutes: 95 / 60 = 1 and 95 % 60 = 35.
		assertTimer(tom, true, 1, 35);
		back(tom);
		click(screen(tom), "Scheduler");
		assertTrue(((SwitchCompat) tom.findViewById(R.id.fragment_parent_child_scheduler_switch)).isChecked());
		assertTrue(((android.widget.RadioButton) tom.findViewById(R.id.fragment_parent_child_scheduler_radio_daily)).isChecked());
		back(tom);
		click(screen(tom), "Advanced");
		assertNotNull(find(screen(tom), "Sound is locked"));

		// Eva sent nothing, so her screens must show the defaults (timer off at 0:00, sound not
		// locked); any of Tom's values here would mean they carried over between devices.
		Activity eva = openSettings("Eva_phone");
		click(screen(eva), "Time limit");
		assertTimer(eva, false, 0, 0);
		back(eva);
		click(screen(eva), "Advanced");
		assertNotNull(find(screen(eva), "Sound is not locked"));

		// Without the server, Tom's menu shows nothing of Eva's settings, and says why.
		server.stop();
		click(row(screen(list), "Tom_tablet"), "Settings");
		Activity offline = follow(shadowOf(list).getNextStartedActivity());
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
		assertNull(find(screen(offline), "Scheduler"));
	}

	/** Locked periods by day, behind the licence. */
	@Test
	public void periodsAreAddedEditedAndDeletedByDay() throws Exception {
		// Both the scheduler switch and the manage button must be disabled until the licence is
		// set.
		Activity eva = openLicensed("Eva_phone", "Scheduler", R.id.fragment_parent_child_scheduler_switch,
				R.id.fragment_parent_child_scheduler_manage_scheduler_button);
		// Turning the scheduler on with no periods warns that the device stays locked.
		click(screen(eva), "Scheduler is off");
		closeDialog("No play time has been set for the week yet. The device stays locked until you add a time period.");
		click(screen(eva), "Different for each day");
		// Per-day mode warns with one bullet line for each of the seven days that has no play
		// time.
		closeDialog("No play time has been set for these days:\n\n• Monday\n• Tuesday\n• Wednesday\n• Thursday\n• Friday\n• Saturday\n• Sunday\n");
		click(screen(eva), "Manage time periods");

		addPeriod(eva, "Monday", 8, 0, 9, 0);
		// The right arrow on the day title moves the pager from Monday to Tuesday, which the next
		// addPeriod checks through the page title.
		tap(page(eva), R.id.fragment_parent_child_scheduler_day_title_right_button);
		addPeriod(eva, "Tuesday", 16, 0, 17, 0);
		addPeriod(eva, "Tuesday", 18, 0, 19, 0);
		// The editor's own refusals: an end before the start, an overlap.
		click(page(eva), "Add time period");
		refused(eva, 17, 30, 17, 0, "The start time must be before the end time.");
		// 16:00-18:30 overlaps both 16:00-17:00 and 18:00-19:00.
		refused(eva, 16, 0, 18, 30, "This time period overlaps another one.");
		click(screen(eva), "Cancel");
		assertEquals("Tuesday", pageTitle(eva));
		// Editing moves Tuesday's 16:00-17:00 period to 15:00-16:00; the "Edit time period" title
		// shows the editor was opened for an existing period rather than a new one.
		tap(row(page(eva), "16:00"), R.id.fragment_parent_child_scheduler_list_item_time_edit_button);
		assertNotNull(find(screen(eva), "Edit time period"));
		setTimes(eva, 15, 0, 16, 0);
		click(screen(eva), "OK");
		tap(row(page(eva), "18:00"), R.id.fragment_parent_child_scheduler_list_item_time_delete_button);
		// Deleting needs the OK of a confirmation dialog, and the row disappears later, so the
		// test waits for it.
		dialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
		waitFor(() -> find(page(eva), "18:00") == null);
		assertNotNull(find(page(eva), "15:00"));

		back(eva);
		assertNotNull(find(screen(eva), "Monday:  08:00 - 09:00"));
		assertNotNull(find(screen(eva), "Tuesday:  15:00 - 16:00"));
		assertNotNull(find(screen(eva), "Wednesday: no play time set"));
		// Polls until the server holds both remaining periods; before any document is stored,
		// section returns an empty timeTasks list, so polling does not fail early.
		waitFor(() -> section(evaId, "scheduler").optJSONArray("timeTasks").length() == 2);
		JSONObject scheduler = section(evaId, "scheduler");
		assertTrue(scheduler.getBoolean("schedulerOn"));
		assertTrue(scheduler.getBoolean("schedulerDay"));
		JSONArray periods = scheduler.getJSONArray("timeTasks");
		// period() writes numbers without zero padding, so Monday 08:00-09:00 stored with day 1
		// reads "1 8:0-9:0".
		assertEquals("1 8:0-9:0", period(periods.getJSONObject(0)));
		assertEquals("2 15:0-16:0", period(periods.getJSONObject(1)));
	}

	/** The daily time limit, behind the licence. */
	@Test
	public void timeLimitIsSwitchedAndSet() throws Exception {
		Activity tom = openLicensed("Tom_tablet", "Time limit", R.id.fragment_settings_child_timer_switch,
				R.id.fragment_settings_child_timer_duration_update_button);
		// Clicking the switch while its label says off turns the timer on.
		click(screen(tom), "Time limit is off");
		TimeSpinner duration = tom.findViewById(R.id.fragment_settings_child_timer_duration_timespinner);
		duration.setHour(1);
		duration.setMinute(30);
		click(screen(tom), "Update");
		assertNotNull(find(screen(tom), " 1h 30min"));
		// 1 hour 30 minutes is stored as timerDuration 1 * 60 + 30 = 90.
		waitFor(() -> section(tomId, "timer").optInt("timerDuration") == 90);
		assertTrue(section(tomId, "timer").optBoolean("timerOn"));

		// Turning the timer off must keep the stored duration at 90.
		click(screen(tom), "Time limit is on");
		waitFor(() -> !section(tomId, "timer").optBoolean("timerOn"));
		assertEquals(90, section(tomId, "timer").optInt("timerDuration"));
		back(tom);
		assertNotNull(find(screen(tom), "Advanced"));
	}

	/** Sound lock and a new name, one the server refuses first. */
	@Test
	public void soundLockAndRename() throws Exception {
		list = parentWithTwoChildren();
		Activity eva = openSettings("Eva_phone");
		click(screen(eva), "Advanced");
		// The label changes at once, while the stored value is polled for because it arrives
		// later.
		eva.findViewById(R.id.fragment_parent_child_advance_settings_sound_switch).performClick();
		assertNotNull(find(screen(eva), "Sound is locked"));
		waitFor(() -> section(evaId, "advanced").optBoolean("soundLock"));

		// A one-letter name is refused by the server with a "too short" dialog, and the stored
		// name stays unchanged.
		rename(eva, "E");
		waitFor(() -> find(dialog(), "The device name is too short.\n") != null);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Eva_phone", server.deviceName(evaId));

		// Left while the name is on its way: it is still set, and the screen that is gone opens nothing.
		holdTasks();
		rename(eva, "Eva_tab");
		ShadowDialog.getLatestDialog().cancel();
		back(eva);
		runHeldTasks();
		assertEquals("Eva_tab", server.deviceName(evaId));
		assertNull(shadowOf(eva).peekNextStartedActivity());
		// Back returned to the menu, so the test waits for it and reopens Advanced for the next
		// rename.
		waitFor(() -> find(screen(eva), "Advanced") != null);
		click(screen(eva), "Advanced");

		// After a password change elsewhere only the password screen opens; the name stays.
		server.changePassword(EMAIL, "secret2");
		rename(eva, "Eva_tablet");
		waitFor(() -> shadowOf(eva).peekNextStartedActivity() != null);
		assertEquals(UpdatePasswordActivity.class.getName(), shadowOf(eva).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(eva).peekNextStartedActivity());
		assertEquals("Eva_tab", server.deviceName(evaId));
		// Storing the new password in the app lets the following rename succeed.
		ParentalSettings.getInstance(context).setPassword("secret2");

		rename(eva, "Eva_tablet");
		waitFor(() -> shadowOf(eva).peekNextStartedActivity() != null);
		assertEquals("Eva_tablet", server.deviceName(evaId));
		// After a successful rename, the started activity is followed, and its screen must list
		// the new name.
		Activity home = follow(shadowOf(eva).getNextStartedActivity());
		waitFor(() -> find(screen(home), "Eva_tablet") != null);
	}

	/** A disabled device is off on the server and leaves the list. */
	@Test
	public void disablingADeviceReturnsToTheList() throws Exception {
		list = parentWithTwoChildren();
		Activity tom = openSettings("Tom_tablet");
		click(screen(tom), "Advanced");
		click(screen(tom), "Disable device");
		assertNotNull(find(screen(tom),
				"Do you really want to disable the device Tom_tablet now? Parental control will stop working on it."));
		// A reply that can't be read is no success.
		serveOnly("{}");
		click(screen(tom), "Disable");
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
		ShadowDialog.getLatestDialog().dismiss();
		// The normal server is restored before the password case.
		restoreServer();
		// After a password change elsewhere only the password screen opens; the device stays on.
		server.changePassword(EMAIL, "secret2");
		click(screen(tom), "Disable");
		waitFor(() -> shadowOf(tom).peekNextStartedActivity() != null);
		assertEquals(UpdatePasswordActivity.class.getName(), shadowOf(tom).getNextStartedActivity().getComponent().getClassName());
		// When the password screen opens, the confirmation dialog is already closed and Tom's
		// status stays 1.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.deviceStatus(tomId));
		ParentalSettings.getInstance(context).setPassword("secret2");

		click(screen(tom), "Disable");
		waitFor(() -> find(dialog(), "The device has been disabled.") != null);
		// Only Tom's status changes, from 1 to 0; Eva's stays 1.
		assertEquals(0, server.deviceStatus(tomId));
		assertEquals(1, server.deviceStatus(evaId));
		// Confirming the info dialog starts SelectChildDeviceActivity, whose list must then hold
		// Eva but not Tom.
		dialog().findViewById(R.id.dialog_info_button).performClick();

		Intent next = shadowOf(tom).getNextStartedActivity();
		assertEquals(SelectChildDeviceActivity.class.getName(), next.getComponent().getClassName());
		Activity home = follow(next);
		waitFor(() -> find(screen(home), "Eva_phone") != null);
		assertNull(find(screen(home), "Tom_tablet"));
	}

	/** The day arrows still turn the pages once the screen has been rebuilt, as after a rotation. */
	@Test
	public void dayArrowsWorkOnARebuiltScreen() throws Exception {
		list = parentWithTwoChildren();
		// The licence is set before opening, so the scheduler is usable without the unlicensed
		// pass of openLicensed.
		ParentalSettings.getInstance(context).setSubscription(2);
		ParentalSettings.getInstance(context).setSubscriptionEnding(new DateTime().plusDays(30));
		click(row(screen(list), "Eva_phone"), "Settings");
		// The activity is built through ActivityController instead of follow so that the test can
		// recreate it later.
		ActivityController<ChildSettingsActivity> controller =
				Robolectric.buildActivity(ChildSettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		waitFor(() -> find(screen(controller.get()), "Scheduler") != null);
		click(screen(controller.get()), "Scheduler");
		click(screen(controller.get()), "Different for each day");
		// Dismisses the warning about days without play time.
		ShadowDialog.getLatestDialog().dismiss();
		click(screen(controller.get()), "Manage time periods");
		assertEquals("Monday", pageTitle(controller.get()));

		// After recreate, controller.get() returns the rebuilt activity, so every later lookup
		// goes through it instead of a saved reference.
		controller.recreate();
		waitFor(() -> true);
		tap(page(controller.get()), R.id.fragment_parent_child_scheduler_day_title_right_button);
		assertEquals("Tuesday", pageTitle(controller.get()));
	}

	// -------------------------------------------------------------------------------------------

	private Activity openSettings(String device) {
		// Waits for the Scheduler item as the sign that the menu is loaded; callers may click menu
		// items right after this returns.
		click(row(screen(list), device), "Settings");
		Activity settings = follow(shadowOf(list).getNextStartedActivity());
		waitFor(() -> find(screen(settings), "Scheduler") != null);
		return settings;
	}

	/**
	 * Opens a device's gated screen: without a licence it shows its "no license" state with these
	 * controls off; then, with a licence set by the test's own call as if the server had granted
	 * it, the screen is opened again and is usable.
	 */
	private Activity openLicensed(String device, String menuItem, int... gatedIds) throws Exception {
		// Builds a fresh parent and device list, so tests using this need not set list themselves.
		list = parentWithTwoChildren();
		Activity settings = openSettings(device);
		click(screen(settings), menuItem);
		assertNotNull(find(screen(settings), NO_LICENSE));
		for (int id : gatedIds) {
			assertFalse(settings.findViewById(id).isEnabled());
		}
		// Going back to the menu means the item is opened again after the licence is set, rather
		// than reusing the unlicensed screen.
		back(settings);

		// Subscription 2, ending 30 days from now, is the licence the gated screens are tested
		// with here.
		ParentalSettings.getInstance(context).setSubscription(2);
		ParentalSettings.getInstance(context).setSubscriptionEnding(new DateTime().plusDays(30));
		click(screen(settings), menuItem);
		assertNull(find(screen(settings), NO_LICENSE));
		return settings;
	}

	private void assertTimer(Activity activity, boolean on, int hours, int minutes) {
		assertEquals(on, ((SwitchCompat) activity.findViewById(R.id.fragment_settings_child_timer_switch)).isChecked());
		TimeSpinner duration = activity.findViewById(R.id.fragment_settings_child_timer_duration_timespinner);
		assertEquals(hours, duration.getHour());
		assertEquals(minutes, duration.getMinute());
	}

	private static void closeDialog(String message) {
		assertNotNull(find(dialog(), message));
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** The shown page of the day pager. */
	private static View page(Activity activity) {
		ViewPager pager = activity.findViewById(R.id.fragment_parent_child_scheduler_pager);
		// Takes the view of the fragment the adapter gives for the current position, so lookups
		// through page search only the shown day.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static String pageTitle(Activity activity) {
		return ((android.widget.TextView) page(activity).findViewById(R.id.fragment_parent_child_scheduler_day_title)).getText().toString();
	}

	/** Taps the view with that id under root. */
	private static void tap(View root, int id) {
		root.findViewById(id).performClick();
		waitFor(() -> true);
	}

	private static void setTimes(Activity activity, int startHour, int startMinute, int endHour, int endMinute) {
		// The editor's start and end spinners are looked up from the activity, so this works for
		// both the add and the edit editor.
		TimeSpinner start = activity.findViewById(R.id.fragment_parent_child_time_start_timespinner);
		TimeSpinner end = activity.findViewById(R.id.fragment_parent_child_time_end_timespinner);
		start.setHour(startHour);
		start.setMinute(startMinute);
		end.setHour(endHour);
		end.setMinute(endMinute);
	}

	private static void addPeriod(Activity activity, String day, int startHour, int startMinute, int endHour, int endMinute) {
		// The title is checked before and after, so adding a period must not change the page; the
		// row is found by its zero-padded start, for example 8 and 0 give "08:00".
		assertEquals(day, pageTitle(activity));
		click(page(activity), "Add time period");
		setTimes(activity, startHour, startMinute, endHour, endMinute);
		click(screen(activity), "OK");
		assertEquals(day, pageTitle(activity));
		assertNotNull(find(page(activity), String.format("%02d:%02d", startHour, startMinute)));
	}

	/** Tries a period in the open editor; it refuses it and stays open. */
	private static void refused(Activity activity, int startHour, int startMinute, int endHour, int endMinute, String why) {
		// After OK, the reason dialog is closed, and Cancel still being found means the editor
		// stayed open.
		setTimes(activity, startHour, startMinute, endHour, endMinute);
		click(screen(activity), "OK");
		closeDialog(why);
		assertNotNull(find(screen(activity), "Cancel"));
	}

	private static void rename(Activity activity, String name) {
		// Opens the rename prompt, types the name and presses its positive button; callers then
		// check the result in dialogs, started activities or the server.
		click(screen(activity), "Rename device");
		((EditText) dialog().findViewById(R.id.dialog_prompt_edit_edittext)).setText(name);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** A section of the settings document stored on the server for the device (empty before any). */
	private JSONObject section(long deviceId, String name) {
		// No stored document and no such section both give the fallback, whose empty timeTasks
		// list lets callers read its length without a null check.
		String document = server.settingsDocument(deviceId);
		try {
			JSONObject section = document == null ? null : new JSONObject(document).optJSONObject(name);
			return section != null ? section : new JSONObject("{\"timeTasks\":[]}");
		} catch (org.json.JSONException e) {
			// A document that cannot be parsed fails the test instead of being treated as empty.
			throw new AssertionError(e);
		}
	}

	private static String period(JSONObject period) throws Exception {
		return period.getInt("day") + " " + period.getInt("startHour") + ":" + period.getInt("startMinute") + "-"
				+ period.getInt("endHour") + ":" + period.getInt("endMinute");
	}
}
