/*
 * Exercises the helpers behind the diary screens without any UI: TaskLogDatabase's merging and
 * summing of sessions, Task ordering and parceling, UtilFunctions.formatDuration, and DiaryStore's
 * per-day durations. DiaryStore reads rows inserted straight into the "Diary" table. The tests run
 * on Robolectric's application context alone, without AppTest's server. Every session built by
 * task() falls on 4 March 2024, and names() renders each task as its package and its whole
 * minutes.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.content.Context;
import android.os.Parcel;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.privera.android.parentalcontrol.Service.LogTasks.Task;
import eu.privera.android.parentalcontrol.Service.LogTasks.TaskLogDatabase;
import eu.privera.android.parentalcontrol.Service.LogTasks.UtilFunctions;
import eu.privera.android.parentalcontrol.database.TaskDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The totals behind the diary screens: sessions merged per app, a day's total, the longest day. */
@RunWith(RobolectricTestRunner.class)
public class UsageTotalsTest {

	/**
	 * Milliseconds per minute; names() divides by it, so a leftover under a minute is dropped.
	 */
	private static final long MINUTE = 60000;
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sessionsMergePerAppAndSumToTheDayTotal() {
		// Game 45 + 30, Chat 20 and Mail 5 make 100 minutes in all.
		List<Task> sessions = Arrays.asList(task("com.game", 10, 0, 45), task("com.chat", 11, 0, 20),
				task("com.game", 18, 0, 30), task("com.mail", 19, 0, 5));
		TaskLogDatabase log = new TaskLogDatabase(context);

		List<Task> apps = log.mergeTasks(sessions);
		// In this case the merged order matches both first appearance and longest first, so it
		// does not tell those two orders apart.
		assertEquals("[com.game 75, com.chat 20, com.mail 5]", names(apps));
		// The merged task is a copy: the first session keeps its own duration.
		assertNotSame(sessions.get(0), apps.get(0));
		assertEquals(45 * MINUTE, sessions.get(0).getDuration());
		assertEquals(100 * MINUTE, log.totalDuration(sessions));
		// Merging keeps the total: 75 + 20 + 5 = 100.
		assertEquals(log.totalDuration(sessions), log.totalDuration(apps));
		assertEquals(0, log.totalDuration(new ArrayList<Task>()));
		assertEquals(0, log.mergeTasks(new ArrayList<Task>()).size());

		List<Task> sorted = new ArrayList<>(sessions);
		// Task's natural order puts the longest first, so Game's 30 moves ahead of Chat's 20.
		Collections.sort(sorted);
		assertEquals("[com.game 45, com.game 30, com.chat 20, com.mail 5]", names(sorted));

		Parcel parcel = Parcel.obtain();
		apps.get(0).writeToParcel(parcel, 0);
		// Rewinding to 0 makes createFromParcel read from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		Task copy = Task.CREATOR.createFromParcel(parcel);
		assertEquals("[com.game 75]", names(Arrays.asList(copy)));
		assertEquals("Game", copy.getLabelName());
		assertEquals(apps.get(0).getStart().getMillis(), copy.getStart().getMillis());
		assertEquals(apps.get(0).getStop().getMillis(), copy.getStop().getMillis());

		// 75 minutes plus 59999 ms still shows 1h 15m: a part under a minute is dropped, not
		// rounded, and minutes take two digits.
		assertEquals("1h 15m", UtilFunctions.formatDuration(75 * MINUTE + 59999));
		assertEquals("0h 05m", UtilFunctions.formatDuration(5 * MINUTE));
	}

	@Test
	public void diaryDaysGiveTheirDurationAndTheLongest() {
		DiaryStore diary = new DiaryStore(context);
		// An empty list gives 0, and a day with no stored row gives -1.
		assertEquals(0, diary.maxDuration(new ArrayList<DiaryEntry>()));
		assertEquals(-1, diary.getDurationForDay("2024_03_04"));

		// Day keys use yyyy_MM_dd, last-update times use yyyy/MM/dd HH:mm:ss, and durations are in
		// milliseconds.
		List<DiaryEntry> days = Arrays.asList(new DiaryEntry("2024_03_04", "2024/03/04 18:30:00", 95 * MINUTE, "UTC"),
				new DiaryEntry("2024_03_05", "2024/03/05 09:10:00", 10 * MINUTE, "UTC"),
				new DiaryEntry("2024_03_06", "2024/03/06 12:00:00", 120 * MINUTE, "UTC"));
		// The longest day is last here, so the maximum is not simply the first element.
		assertEquals(120 * MINUTE, diary.maxDuration(days));

		for (DiaryEntry day : days) {
			// Rows go straight into the Diary table through toContentValues, so the reads below
			// test the mapping in both directions.
			new TaskDatabaseHelper(context).getWritableDatabase().insert("Diary", null, DiaryStore.toContentValues(day));
		}
		assertEquals(10 * MINUTE, diary.getDurationForDay("2024_03_05"));
		List<DiaryEntry> stored = diary.getAllEntries();
		assertEquals(3, stored.size());
		assertEquals("2024_03_04", stored.get(0).getDay());
		// The last-update time survives storage to the millisecond.
		assertEquals(days.get(0).getLastUpdate().getMillis(), stored.get(0).getLastUpdate().getMillis());
		assertEquals(120 * MINUTE, diary.maxDuration(stored));
	}

	private static Task task(String app, int hour, int minute, int minutes) {
		Task task = new Task();
		task.setFullName(app);
		// Only com.game gets a separate label; the parcel check expects "Game".
		task.setLabelName(app.equals("com.game") ? "Game" : app);
		DateTime start = new DateTime(2024, 3, 4, hour, minute);
		task.setStart(start);
		task.setStop(start.plusMinutes(minutes));
		// The duration is recalculated once start and stop are both set.
		task.recalculateDuration();
		return task;
	}

	private static String names(List<Task> tasks) {
		List<String> names = new ArrayList<>();
		for (Task task : tasks) {
			names.add(task.getFullName() + " " + task.getDuration() / MINUTE);
		}
		return names.toString();
	}
}
