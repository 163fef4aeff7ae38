/*
 * Drives the parent's diary screens against the test server that ParentTest sets up.
 * tomUsedTwoApps registers the two children, records four sessions and two icons for Tom's device
 * and changes its zone. Each diary test then opens a diary from the device list and checks the
 * rows' texts, bars and icons through assertRow, assertBar and assertIcon. Before each check,
 * waitFor lets the background loading finish. The list activity is kept in a field so that the
 * setup helper and the tests share it. The last test calls UtilFunctions.ensureTaskIcon directly
 * against a server that answers only "{}".
 */
package eu.privera.android.parentalcontrol.Parent;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDateTime;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.LogTasks.Task;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;
import eu.privera.android.parentalcontrol.StartApp;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A device's usage diary, a day's summary per app and its sessions. */
public class DiaryScreensTest extends ParentTest {

	/**
	 * Milliseconds in a minute, so expected durations and bar values read as minutes; for example,
	 * 95 * MINUTE is Monday's whole use.
	 */
	private static final long MINUTE = 60000;

	/**
	 * Set by tomUsedTwoApps and read by each diary test that runs after it.
	 */
	private SelectChildDeviceActivity list;

	/** Tom used two apps on Monday 4 March (95 minutes) and one on Tuesday (10 minutes). */
	private void tomUsedTwoApps() throws Exception {
		list = parentWithTwoChildren();
		// Monday holds Game 45 + 30 = 75 minutes and Chat 20, which is 95 in all; Tuesday holds
		// Chat's single 10 minutes.
		session("com.game", "Game", 4, 10, 0, 10, 45);
		session("com.chat", "Chat", 4, 11, 0, 11, 20);
		session("com.game", "Game", 4, 18, 0, 18, 30);
		session("com.chat", "Chat", 5, 9, 0, 9, 10);
		// The two icons differ only in pixel size, 4 and 6, which lets assertIcon tell which app's
		// icon a row shows.
		server.putIcon(tomId, "com.game", png(4));
		server.putIcon(tomId, "com.chat", png(6));
		// Tom's device lives west of the parent: its days are its own.
		new ServerRequests(context).updateTimeZone(userId, deviceTokens.get(tomId), "America/New_York");
	}

	/** Days newest first, each with its total and a bar against the longest day. */
	@Test
	public void diaryListsDaysWithTotals() throws Exception {
		tomUsedTwoApps();
		// Eva's device has no sessions, so its diary shows the empty-diary message; Back returns
		// to the list before Tom's diary opens.
		click(row(screen(list), "Eva_phone"), "Diary");
		waitFor(() -> find(screen(list), "No activity recorded.") != null);
		back(list);

		click(row(screen(list), "Tom_tablet"), "Diary");
		waitFor(() -> find(screen(list), "Mon, 4 Mar 2024") != null);
		RecyclerView days = (RecyclerView) list.findViewById(R.id.fragment_parent_diary_recycler_view);
		// One row per day with use, newest first.
		assertEquals(2, days.getChildCount());
		assertRow(days.getChildAt(0), R.id.list_item_diary_day_name_textview, "Tue, 5 Mar 2024",
				R.id.list_item_diary_day_duration_textview, "Duration: 0h 10m");
		assertRow(days.getChildAt(1), R.id.list_item_diary_day_name_textview, "Mon, 4 Mar 2024",
				R.id.list_item_diary_day_duration_textview, "Duration: 1h 35m");
		// Every day bar's maximum is the longest day, 95 minutes: Monday's bar is full and
		// Tuesday's is 10 of 95.
		assertBar(days.getChildAt(0), R.id.list_item_diary_day_progressbar, 10 * MINUTE, 95 * MINUTE);
		assertBar(days.getChildAt(1), R.id.list_item_diary_day_progressbar, 95 * MINUTE, 95 * MINUTE);

		// Without the server a day says why it shows nothing.
		server.stop();
		click(screen(list), "Tue, 5 Mar 2024");
		// The expected text is read from the string resource, so the check follows whatever that
		// resource says.
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
	}

	/** A day's apps with icons and bars against the day's total, then each session. */
	@Test
	public void dayShowsAppsThenSessions() throws Exception {
		tomUsedTwoApps();
		click(row(screen(list), "Tom_tablet"), "Diary");
		waitFor(() -> find(screen(list), "Mon, 4 Mar 2024") != null);
		// The loading dialog is closed before the day arrives: the day is still sorted and scaled.
		holdTasks();
		click(screen(list), "Mon, 4 Mar 2024");
		ShadowDialog.getLatestDialog().cancel();
		runHeldTasks();
		waitFor(() -> find(screen(list), "Game") != null);

		assertNotNull(find(screen(list), "Mon, 4 Mar 2024"));
		RecyclerView apps = (RecyclerView) list.findViewById(R.id.fragment_parent_child_summary_tasks_recycler_view);
		// Game's two sessions merge into one 75-minute row, above Chat's 20. The app bars are
		// scaled to the day's 95-minute total, not to the longest app.
		assertEquals(2, apps.getChildCount());
		assertRow(apps.getChildAt(0), R.id.list_child_and_parent_summary_task_app_name, "Game",
				R.id.list_child_and_parent_summary_task_time, "Duration: 1h 15m");
		assertRow(apps.getChildAt(1), R.id.list_child_and_parent_summary_task_app_name, "Chat",
				R.id.list_child_and_parent_summary_task_time, "Duration: 0h 20m");
		assertBar(apps.getChildAt(0), R.id.list_child_and_parent_summary_task_progressbar, 75 * MINUTE, 95 * MINUTE);
		assertBar(apps.getChildAt(1), R.id.list_child_and_parent_summary_task_progressbar, 20 * MINUTE, 95 * MINUTE);
		assertIcon(apps.getChildAt(0), 4);
		assertIcon(apps.getChildAt(1), 6);
		// Loading the day also stores each icon under files/Devices/<device id>/<package>.png.
		assertTrue(new File(context.getFilesDir(), "Devices/" + tomId + "/com.game.png").isFile());

		click(screen(list), "Details");
		// The session list starts with the date, then shows each session newest first (18:00,
		// 11:00, 10:00) as its label followed by its from/to line.
		assertEquals("[4 Mar 2024, Game, From 18:00:00  to 18:30:00 - Duration: 0h 30m, "
						+ "Chat, From 11:00:00  to 11:20:00 - Duration: 0h 20m, Game, From 10:00:00  to 10:45:00 - Duration: 0h 45m]",
				StartApp.texts(list.findViewById(R.id.activity_select_child_device_fragment_container)).toString());

		// The first Back returns from the sessions to the day's apps; the second returns to the
		// list of days.
		back(list);
		waitFor(() -> find(screen(list), "Details") != null && find(screen(list), "Game") != null);
		back(list);
		waitFor(() -> find(screen(list), "Tue, 5 Mar 2024") != null);
	}

	/** A server that does not say "success" in its info header gives no icon. */
	@Test
	public void noIconWithoutTheServersWord() throws Exception {
		// The server's only answer is "{}", so the icon request gets no success word.
		serveOnly("{}");
		Task task = new Task();
		task.setFullName("com.game");
		// Device id 1 is used only to name the folder checked below.
		UtilFunctions.ensureTaskIcon(context, EMAIL, PASSWORD, 1, task);
		assertFalse(new File(context.getFilesDir(), "Devices/1/com.game.png").exists());
	}

	/**
	 * Every session falls in March 2024 on Tom's device; day is the day of the month.
	 */
	private void session(String app, String label, int day, int fromHour, int fromMinute, int toHour, int toMinute) {
		server.addSession(tomId, app, label, LocalDateTime.of(2024, 3, day, fromHour, fromMinute),
				LocalDateTime.of(2024, 3, day, toHour, toMinute));
	}

	/** A small square PNG, told apart by its size. */
	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the bytes.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void assertRow(View row, int nameId, String name, int durationId, String duration) {
		assertEquals(name, ((android.widget.TextView) row.findViewById(nameId)).getText().toString());
		assertEquals(duration, ((android.widget.TextView) row.findViewById(durationId)).getText().toString());
	}

	/**
	 * Both values are milliseconds. The maximum is checked first so that a wrong scale shows
	 * before a wrong progress.
	 */
	private static void assertBar(View row, int barId, long progress, long max) {
		ProgressBar bar = row.findViewById(barId);
		assertEquals(max, bar.getMax());
		assertEquals(progress, bar.getProgress());
	}

	/**
	 * The drawable must be a BitmapDrawable, and its width equals the size given to png.
	 */
	private static void assertIcon(View row, int size) {
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) row.findViewById(R.id.list_child_and_parent_summary_task_icon_imageView)).getDrawable();
		assertNotNull(icon);
		assertEquals(size, icon.getBitmap().getWidth());
	}
}
