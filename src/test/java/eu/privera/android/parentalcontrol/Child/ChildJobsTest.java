package eu.privera.android.parentalcontrol.Child;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildSettingsStore;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.Child.SchedulerDayFragment;
import eu.privera.android.parentalcontrol.Settings.Child.SettingsChildActivity;
import eu.privera.android.parentalcontrol.Settings.Child.SettingsChildPasswordActivity;
import eu.privera.android.parentalcontrol.Settings.TimeSpinner;
import eu.privera.android.parentalcontrol.StartApp;
import eu.privera.android.parentalcontrol.Startup.DisabledDeviceActivity;
import eu.privera.android.parentalcontrol.Startup.StartActivity;
import eu.privera.android.parentalcontrol.server.SettingsUploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The child device's jobs, from its home screen, with the backend stand-in up (its alarms: TimeEventSchedulerTest). */
public class ChildJobsTest extends AppTest {

	/**
	 * The account every test creates in namedChild; PASSWORD also opens the settings gate until
	 * the server changes it.
	 */
	private static final String EMAIL = "ann@example.com";
	private static final String PASSWORD = "secret1";

	/** Logs this device in as a child and names it; returns the intent of the child home. */
	private Intent namedChild() throws Exception {
		// The account is created through the app's own request before the screens log in with it.
		createAccount(EMAIL, PASSWORD);
		Activity first = logIn("Child", EMAIL, PASSWORD);
		nameDevice(first, "Tablet_1");
		// Naming starts the home activity asynchronously, so the test waits;
		// getNextStartedActivity then takes that intent off the shadow's queue, so a later peek on
		// first sees nothing.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		Intent home = shadowOf(first).getNextStartedActivity();
		assertEquals(TasksListActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	/** Settings from the home screen's button, through the password screen. */
	private Activity openSettings(Activity home, String password) {
		// The click helper idles the main looper, so the gate's start is already recorded and is
		// read without waiting.
		click(screen(home), context.getString(R.string.activity_tasks_list_settings_button));
		Activity gate = follow(shadowOf(home).getNextStartedActivity());
		assertTrue(gate instanceof SettingsChildPasswordActivity);
		type(screen(gate), R.id.activity_settings_child_password_password, password);
		click(screen(gate), context.getString(R.string.ok));
		// A refused password starts no activity, so null comes back; the wrong-password tests rely
		// on that.
		Intent next = shadowOf(gate).getNextStartedActivity();
		return next == null ? null : follow(next);
	}

	/** Uploads the parent's store for this child as the account's parent device does. */
	private void uploadAsParent(long devId) throws Exception {
		// For the upload, this device's stored id is switched to a new parent device of the same
		// account and then set back to the child's id, so later requests and uploaded() use the
		// child's id.
		settings().setDevId(addParentDevice(EMAIL, PASSWORD));
		new SettingsUploader(context).triggerUpdate(true, devId);
		settings().setDevId(devId);
	}

	private Activity childSettings() throws Exception {
		return openSettings(follow(namedChild()), PASSWORD);
	}

	/** The test's own licence: paid, for a year. */
	private void license() {
		// The ending lies a year ahead, so the licence stays valid for the whole run.
		settings().setSubscription(2);
		settings().setSubscriptionEnding(new DateTime().plusYears(1));
	}

	/**
	 * Opens a setting behind the licence: without one it shows the gate with that control off;
	 * then, with the test's own licence, the setting is opened again; returns the settings menu.
	 */
	private Activity openLicensed(String item, int gatedId) throws Exception {
		// The first click shows the gate with its control disabled. Back returns to the menu so
		// the same item can be clicked again once the licence is stored, and timeLimit checks that
		// this second opening shows no gate.
		Activity menu = childSettings();
		click(screen(menu), item);
		assertNotNull(find(screen(menu), context.getString(R.string.no_license_message)));
		assertFalse(menu.findViewById(gatedId).isEnabled());
		back(menu);
		license();
		click(screen(menu), item);
		return menu;
	}

	/**
	 * Only a key-up is dispatched, then the looper is idled so the fragment change has taken
	 * effect before the next lookup.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The spinner's values are set directly, hour first, with no touch input.
	 */
	private static void setTime(View root, int id, int hour, int minute) {
		TimeSpinner spinner = root.findViewById(id);
		spinner.setHour(hour);
		spinner.setMinute(minute);
	}

	/** Texts of the dialog shown last, which is then dismissed. */
	private static List<String> closeDialog() {
		// Texts are read before the dismiss. Because dialog() waits for a latest dialog that is
		// showing, the next call waits for a new dialog instead of returning this one.
		View dialog = dialog();
		List<String> texts = StartApp.texts(dialog);
		ShadowDialog.getLatestDialog().dismiss();
		return texts;
	}

	/** The nearest ancestor of the view showing text that holds a view with the given id. */
	private static View around(View root, String text, int id) {
		// Walking up from the label, the first ancestor that contains the id is the label's own
		// row or day page, so the button found there belongs to that row and not to another. For
		// example, "Monday" leads to the Monday page's add button.
		View view = find(root, text);
		assertNotNull(text + " in " + StartApp.texts(root), view);
		while (view.findViewById(id) == null) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The scheduler page of a day: adds a period with the time editor. */
	private void addPeriod(Activity activity, String day, int h1, int m1, int h2, int m2) {
		// Each day page has an add button with the same text, so the click is scoped to the page
		// around the day's title.
		click(around(screen(activity), day, R.id.fragment_settings_child_scheduler_day_add_button),
				context.getString(R.string.scheduler_day_add_button));
		setTime(screen(activity), R.id.fragment_settings_child_time_start_timespinner, h1, m1);
		setTime(screen(activity), R.id.fragment_settings_child_time_end_timespinner, h2, m2);
		click(screen(activity), context.getString(R.string.ok));
	}

	/** Both alarms of a period: at its next start (second 0) and end (second 59) on its day. */
	private void assertAlarms(TimeEvent event) {
		// Alarms are looked up by the request codes stored on the event. For a Monday 19:00-20:30
		// period, the start alarm is the next Monday at 19:00:00 and the end alarm the next Monday
		// at 20:30:59.
		Map<Integer, Long> alarms = alarms();
		assertNext(alarms.get(event.getStartId()), event.getDay(), event.getStartHour(), event.getStartMinute(), 0);
		assertNext(alarms.get(event.getEndId()), event.getDay(), event.getEndHour(), event.getEndMinute(), 59);
	}

	private static void assertNext(Long time, int day, int hour, int minute, int second) {
		assertNotNull(time);
		DateTime alarm = new DateTime(time.longValue());
		DateTime now = new DateTime();
		// The next occurrence lies strictly after now and at most one week ahead. Joda's
		// getDayOfWeek counts 1 for Monday to 7 for Sunday, so a stored day of 1 must fall on a
		// Monday.
		assertTrue(alarm + " after " + now, alarm.isAfter(now) && !alarm.isAfter(now.plusWeeks(1)));
		assertEquals(day, alarm.getDayOfWeek());
		assertEquals(Arrays.asList(hour, minute, second),
				Arrays.asList(alarm.getHourOfDay(), alarm.getMinuteOfHour(), alarm.getSecondOfMinute()));
	}

	private List<TimeEvent> rows() {
		List<TimeEvent> rows = new TimeEventManager(context).getAllEvents();
		// sort(null) uses TimeEvent's natural order, and the toString and index checks below
		// depend on that order.
		rows.sort(null);
		return rows;
	}

	/** A section of this device's settings document on the server (empty before any upload). */
	private JSONObject uploaded(String section) {
		// Before any upload the empty object makes optInt, optBoolean and optJSONArray return
		// their defaults, so waitFor conditions keep polling instead of throwing.
		String document = server.settingsDocument(settings().getDevId());
		try {
			return document == null ? new JSONObject() : new JSONObject(document).getJSONObject(section);
		} catch (JSONException e) {
			// A document without the section fails the test at once.
			throw new AssertionError(e);
		}
	}

	@Test
	public void homeShowsTodaysUsageAndPullsFromServer() throws Exception {
		Intent homeIntent = namedChild();
		long devId = settings().getDevId();
		// Sessions start at 00:05 today. Game runs 00:05-00:35, shown as "0h 30m", and Chat runs
		// 00:45-00:50, shown as "0h 05m". The Maps session, which was yesterday, must not appear.
		LocalDateTime today = LocalDate.now().atTime(0, 5);
		server.addSession(devId, "com.example.game", "Game", today, today.plusMinutes(30));
		server.addSession(devId, "com.example.chat", "Chat", today.plusMinutes(40), today.plusMinutes(45));
		server.addSession(devId, "com.example.maps", "Maps", today.minusDays(1), today.minusDays(1).plusMinutes(9));

		ActivityController<TasksListActivity> controller = Robolectric.buildActivity(TasksListActivity.class, homeIntent).setup();
		Activity home = controller.get();
		waitFor(() -> find(screen(home), "Game") != null);
		List<String> texts = StartApp.texts(screen(home));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Game", "Duration: 0h 30m", "Chat", "Duration: 0h 05m")));
		assertFalse(texts.toString(), texts.contains("Maps"));

		// Each time the home screen shows, it pulls the settings and the password.
		ChildSettingsStore parent = ChildSettingsStore.getInstance();
		// org.json accepts the unquoted keys and single quotes used in these inline documents.
		parent.loadFromJson(new JSONObject("{scheduler:{schedulerOn:false,schedulerDay:false,timeTasks:[]},"
				+ "timer:{timerOn:true,timerDuration:45},advanced:{soundLock:false}}"));
		parent.setDeviceId(devId);
		uploadAsParent(devId);
		// The pull is triggered only after the server holds the upload, so the resumed screen can
		// read duration 45.
		waitFor(() -> uploaded("timer").optInt("timerDuration") == 45);
		server.changePassword(EMAIL, "changed1");
		// Pausing and resuming shows the home screen again, which must pull both the new password
		// and the time limit.
		controller.pause().resume();
		waitFor(() -> "changed1".equals(settings().getPassword()) && settings().getTimeLimitDuration() == 45);

		click(screen(home), context.getString(R.string.activity_tasks_list_settings_button));
		assertEquals(SettingsChildPasswordActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsBehindThePasswordInOnePanel() throws Exception {
		Activity home = follow(namedChild());
		// A wrong password opens nothing and leaves the wrong-password dialog, which is then
		// closed.
		assertNull(openSettings(home, "wrong1"));
		assertTrue(closeDialog().contains(context.getString(R.string.activity_settings_child_password_wrong)));

		Activity menu = openSettings(home, PASSWORD);
		assertTrue(menu instanceof SettingsChildActivity);
		assertNotNull(menu.findViewById(R.id.activity_settings_child_center_frame));
		List<String> items = Arrays.asList("Time limit", "Scheduler", "Applications", "License", "Advanced");
		assertTrue(StartApp.texts(screen(menu)).containsAll(items));

		click(screen(menu), "Advanced");
		assertNull(find(screen(menu), "Time limit"));
		assertNotNull(find(screen(menu), context.getString(R.string.fragment_settings_child_advance_uninstall_button)));
		back(menu);
		assertTrue(StartApp.texts(screen(menu)).containsAll(items));

		// Rebuilt, as after a rotation, the menu still opens a setting.
		Activity rebuilt = Robolectric.buildActivity(SettingsChildActivity.class).setup().recreate().get();
		click(screen(rebuilt), "Advanced");
		assertNotNull(find(screen(rebuilt), context.getString(R.string.fragment_settings_child_advance_uninstall_button)));
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp")
	public void settingsInTwoPanels() throws Exception {
		Activity menu = childSettings();
		assertNotNull(menu.findViewById(R.id.activity_settings_child_right_frame));
		List<String> texts = StartApp.texts(screen(menu));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Time limit", "Advanced",
				context.getString(R.string.fragment_settings_child_timer_switch_off))));

		click(screen(menu), "Advanced");
		texts = StartApp.texts(screen(menu));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Time limit", "Advanced",
				context.getString(R.string.fragment_settings_child_advance_uninstall_button))));
		// Opening Advanced replaces the time limit's content in the right frame, while the menu
		// texts remain.
		assertFalse(texts.contains(context.getString(R.string.fragment_settings_child_timer_switch_off)));
	}

	@Test
	public void timeLimit() throws Exception {
		Activity menu = openLicensed("Time limit", R.id.fragment_settings_child_timer_switch);
		assertNull(find(screen(menu), context.getString(R.string.no_license_message)));
		click(screen(menu), context.getString(R.string.fragment_settings_child_timer_switch_off));
		// 1h 45 is stored as 60 + 45 = 105 minutes and is shown as " 1h 45min", with its leading
		// space.
		setTime(screen(menu), R.id.fragment_settings_child_timer_duration_timespinner, 1, 45);
		click(screen(menu), context.getString(R.string.fragment_settings_child_timer_update_button));

		assertTrue(settings().isTimeLimit());
		assertEquals(105, settings().getTimeLimitDuration());
		assertNotNull(find(screen(menu), " 1h 45min"));
		// The whole section is compared as a string, so this checks both keys, their values and
		// the order JSONObject writes them in.
		waitFor(() -> uploaded("timer").toString().equals("{\"timerOn\":true,\"timerDuration\":105}"));
	}

	@Test
	public void lockedPeriods() throws Exception {
		Activity menu = openLicensed("Scheduler", R.id.fragment_settings_child_scheduler_manage_scheduler_button);
		// Turning the scheduler on and choosing daily each show a dialog, and the second one
		// mentions Monday.
		click(screen(menu), context.getString(R.string.fragment_settings_child_scheduler_switch_off));
		closeDialog();
		click(screen(menu), context.getString(R.string.scheduler_radio_daily));
		assertTrue(closeDialog().toString().contains("Monday"));
		assertTrue(settings().isScheduler() && settings().isSchedulerDaily());
		click(screen(menu), context.getString(R.string.scheduler_manage_button));

		addPeriod(menu, "Monday", 8, 0, 9, 30);
		addPeriod(menu, "Monday", 20, 0, 21, 0);
		// 08:30-10:00 overlaps 08:00-09:30, because 08:30 falls before 09:30, so the overlap error
		// is shown and the editor is cancelled.
		addPeriod(menu, "Monday", 8, 30, 10, 0);
		assertTrue(closeDialog().contains(context.getString(R.string.error_timeToDay_overlap_period)));
		click(screen(menu), context.getString(R.string.cancel));
		// Pressing the right-hand button on Monday's title is the step before Tuesday's page is
		// used.
		around(screen(menu), "Monday", R.id.fragment_settings_child_scheduler_day_title_right_button)
				.findViewById(R.id.fragment_settings_child_scheduler_day_title_right_button).performClick();
		addPeriod(menu, "Tuesday", 7, 0, 7, 45);

		// Monday 20:00 becomes 19:00-20:30, then 08:00-09:30 is deleted.
		around(screen(menu), "20:00", R.id.fragment_settings_child_scheduler_list_item_time_edit_button)
				.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_edit_button).performClick();
		// performClick bypasses the click helper, so the looper is idled here to open the editor.
		shadowOf(Looper.getMainLooper()).idle();
		setTime(screen(menu), R.id.fragment_settings_child_time_start_timespinner, 19, 0);
		setTime(screen(menu), R.id.fragment_settings_child_time_end_timespinner, 20, 30);
		click(screen(menu), context.getString(R.string.ok));
		// Sorted, the rows are Monday 08:00, Monday 19:00 and Tuesday 07:00, so index 0 is the
		// period about to be deleted, and its start alarm must be gone afterwards.
		int deletedStart = rows().get(0).getStartId();
		around(screen(menu), "08:00", R.id.fragment_settings_child_scheduler_list_item_time_delete_button)
				.findViewById(R.id.fragment_settings_child_scheduler_list_item_time_delete_button).performClick();
		dialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<TimeEvent> rows = rows();
		assertEquals("[19:00 - 20:30, 07:00 - 07:45]", rows.toString());
		assertEquals(Arrays.asList(1, 2), Arrays.asList(rows.get(0).getDay(), rows.get(1).getDay()));
		rows.forEach(this::assertAlarms);
		// Two periods remain, each with a start and an end alarm, which makes four.
		assertEquals(4, alarms().size());
		assertNull(alarms().get(deletedStart));
		waitFor(() -> uploaded("scheduler").optJSONArray("timeTasks") != null
				&& uploaded("scheduler").optJSONArray("timeTasks").length() == 2);
		assertTrue(uploaded("scheduler").getBoolean("schedulerOn"));

		// The day pages go with the pager. Weekly, the lock follows the week's periods (none), and
		// the editor shows the whole week.
		back(menu);
		for (Fragment fragment : ((FragmentActivity) menu).getSupportFragmentManager().getFragments()) {
			assertFalse(fragment instanceof SchedulerDayFragment);
		}
		click(screen(menu), context.getString(R.string.scheduler_radio_weekly));
		closeDialog();
		// Weekly mode has no periods yet, so every alarm set for the daily periods is cancelled.
		assertTrue(alarms().isEmpty());
		click(screen(menu), context.getString(R.string.scheduler_manage_button));
		assertNotNull(find(screen(menu), context.getString(R.string.day_of_week_0)));
		assertNull(find(screen(menu), "19:00"));
	}

	@Test
	public void allowedAndBlockedApps() throws Exception {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		// Each fake app gets a label and a MAIN/LAUNCHER activity so that it appears among the
		// launchable apps the screen lists.
		for (String name : new String[]{"Game", "Chat", "Maps"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example." + name.toLowerCase();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = name;
			packages.installPackage(info);
			ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
			packages.addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			packages.addIntentFilterForActivity(main, launcher);
		}
		Activity menu = childSettings();
		click(screen(menu), "Applications");
		waitFor(() -> find(screen(menu), "Maps") != null);
		// This app itself is always allowed and can't be changed.
		View list = menu.findViewById(R.id.fragment_settings_child_app_select_apps_recicleview);
		// The row labelled "Parental Control" has its block choice disabled.
		assertFalse(around(list, "Parental Control", R.id.list_app_item_block_radiobutton)
				.findViewById(R.id.list_app_item_block_radiobutton).isEnabled());

		click(around(screen(menu), "Game", R.id.list_app_item_radiogroup), context.getString(R.string.list_app_item_block));
		click(around(screen(menu), "Chat", R.id.list_app_item_radiogroup), context.getString(R.string.list_app_item_allow));
		// Unsaved choices show the dirty message until the update button stores them.
		assertNotNull(find(screen(menu), context.getString(R.string.fragment_settings_select_apps_message_is_dirty)));
		click(screen(menu), context.getString(R.string.fragment_settings_child_app_select_update_button));

		assertNotNull(find(screen(menu), context.getString(R.string.fragment_settings_select_apps_message_is_clean)));
		assertEquals(Arrays.asList("com.example.chat"), settings().getAppsAllowed());
		assertEquals(Arrays.asList("com.example.game"), settings().getAppsBlocked());
		assertTrue(((CompoundButton) around(screen(menu), "Game", R.id.list_app_item_block_radiobutton)
				.findViewById(R.id.list_app_item_block_radiobutton)).isChecked());
		// Maps was left untouched and still shows the timer choice.
		assertTrue(((CompoundButton) around(screen(menu), "Maps", R.id.list_app_item_timer_radiobutton)
				.findViewById(R.id.list_app_item_timer_radiobutton)).isChecked());

		// A choice left unsaved does not outlive a pause: the screen then shows and saves the stored lists.
		ActivityController<SettingsChildActivity> again = Robolectric.buildActivity(SettingsChildActivity.class).setup();
		click(screen(again.get()), "Applications");
		waitFor(() -> find(screen(again.get()), "Maps") != null);
		click(around(screen(again.get()), "Maps", R.id.list_app_item_radiogroup), context.getString(R.string.list_app_item_block));
		again.pause().resume();
		waitFor(() -> find(screen(again.get()), context.getString(R.string.fragment_settings_select_apps_message_is_clean)) != null);
		click(screen(again.get()), context.getString(R.string.fragment_settings_child_app_select_update_button));
		assertEquals(Arrays.asList("com.example.game"), settings().getAppsBlocked());

		// Left while the apps load, the screen that is gone shows nothing.
		holdTasks();
		again.pause().resume().pause().stop().destroy();
		runHeldTasks();
	}

	@Test
	public void soundLockAndUninstall() throws Exception {
		Activity menu = childSettings();
		long devId = settings().getDevId();
		click(screen(menu), "Advanced");
		// performClick on the switch stores the lock at once, the label changes to its enabled
		// text, and the upload is awaited.
		menu.findViewById(R.id.fragment_settings_child_advance_sound_switch).performClick();
		assertTrue(settings().isSoundLock());
		assertNotNull(find(screen(menu), context.getString(R.string.fragment_settings_child_advance_sound_switch_label_enable)));
		waitFor(() -> uploaded("advanced").optBoolean("soundLock"));

		click(screen(menu), context.getString(R.string.fragment_settings_child_advance_uninstall_button));
		dialog().findViewById(R.id.dialog_ok_cancel_ok_button).performClick();
		assertNotNull(find(screen(menu), context.getString(R.string.fragment_settings_child_advance_uninstall_message)));
		// After the uninstall is confirmed, the status is 0 both in local settings and on the
		// server.
		assertEquals(0, settings().getDeviceStatus());
		waitFor(() -> server.deviceStatus(devId) == 0);

		// On the next start, status 0 routes the device to DisabledDeviceActivity.
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(DisabledDeviceActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSavedByTheParentAreApplied() throws Exception {
		ActivityController<TasksListActivity> home = Robolectric.buildActivity(TasksListActivity.class, namedChild()).setup();
		long devId = settings().getDevId();
		// The parent's side: its settings store for this child, uploaded as its screens do.
		ChildSettingsStore parent = ChildSettingsStore.getInstance();
		// The parent's JSON holds a Monday (day 1) 08:00-09:30 period and a Wednesday (day 3)
		// 18:15-19:00 period, with placeholder alarm ids -1 and -2.
		parent.loadFromJson(new JSONObject("{scheduler:{schedulerOn:true,schedulerDay:true,timeTasks:["
				+ "{Id:'00000000-0000-0000-0000-000000000001',day:1,startHour:8,startMinute:0,endHour:9,endMinute:30,startId:-1,endId:-2},"
				+ "{Id:'00000000-0000-0000-0000-000000000002',day:3,startHour:18,startMinute:15,endHour:19,endMinute:0,startId:-1,endId:-2}]},"
				+ "timer:{timerOn:true,timerDuration:90},advanced:{soundLock:true}}"));
		parent.setDeviceId(devId);
		uploadAsParent(devId);
		waitFor(() -> server.settingsDocument(devId) != null);

		home.pause().resume();
		// The sound lock serves as the sign that the resumed home screen has applied the pulled
		// settings; the remaining values are then checked without waiting.
		waitFor(() -> settings().isSoundLock());
		assertTrue(settings().isScheduler() && settings().isSchedulerDaily() && settings().isTimeLimit());
		assertEquals(90, settings().getTimeLimitDuration());
		List<TimeEvent> rows = rows();
		assertEquals("[08:00 - 09:30, 18:15 - 19:00]", rows.toString());
		assertEquals(Arrays.asList(1, 3), Arrays.asList(rows.get(0).getDay(), rows.get(1).getDay()));
		// assertAlarms looks up alarms by the ids stored in the child's rows, so each pulled
		// period must have its own alarms set.
		rows.forEach(this::assertAlarms);
	}

	@Test
	public void passwordFromTheServer() throws Exception {
		ActivityController<TasksListActivity> home = Robolectric.buildActivity(TasksListActivity.class, namedChild()).setup();
		// The time of the last password change must grow with each pull that brings a new
		// password.
		long changedBefore = settings().getPasswordChange();

		// At the start (LicenseUpdater), then on the home screen (PasswordSyncer).
		server.changePassword(EMAIL, "changed1");
		// StartActivity still routes to home, and its own request brings in changed1.
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(TasksListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> "changed1".equals(settings().getPassword()) && settings().getPasswordChange() > changedBefore);
		long changed = settings().getPasswordChange();

		server.changePassword(EMAIL, "changed2");
		home.pause().resume();
		waitFor(() -> "changed2".equals(settings().getPassword()) && settings().getPasswordChange() > changed);

		// Once the password is changed on the server, the original password no longer opens
		// settings; only changed2 does.
		assertNull(openSettings(home.get(), PASSWORD));
		closeDialog();
		assertTrue(openSettings(home.get(), "changed2") instanceof SettingsChildActivity);
	}
}
