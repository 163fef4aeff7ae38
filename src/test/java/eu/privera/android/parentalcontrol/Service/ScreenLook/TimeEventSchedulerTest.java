/*
 * Checks TimeEventScheduler on a Joda clock fixed by at(), reading the alarms left in
 * Robolectric's ShadowAlarmManager. Adding a period through TimeEventManager already sets its ON
 * and OFF alarms, with ids 1, 2, 3 and so on in the order periods were added. ON alarms fall on
 * second 0 of their minute and OFF alarms on second 59. fire() runs one alarm and idles the main
 * looper, so the receiver re-arms that alarm's next occurrence and sends a lock broadcast that
 * lockBroadcasts counts. realClock restores the system clock after each test so the fixed time
 * does not reach other tests.
 */
package eu.privera.android.parentalcontrol.Service.ScreenLook;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import eu.privera.android.parentalcontrol.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** When the ON/OFF alarms of locked periods are set, on a fixed clock. */
public class TimeEventSchedulerTest extends AppTest {

	/**
	 * Prefix of the alarm intent's extra keys; the suffixes set, id, day, hh and mm follow it.
	 */
	private static final String EXTRA = "eu.privera.android.parentalcontrol.Task_time_alarm_";

	private ShadowAlarmManager alarmManager;
	private TimeEventManager manager;
	private TimeEventScheduler scheduler;

	@Before
	public void open() {
		// Wednesday, 16 December 2026, 10:00
		at(16, 10, 0, 0);
		// The clock is fixed before the manager and scheduler exist, so every alarm in a test
		// counts from Wednesday 16 December, 10:00.
		alarmManager = shadowOf(context.getSystemService(AlarmManager.class));
		manager = new TimeEventManager(context);
		scheduler = new TimeEventScheduler(context);
	}

	@After
	public void realClock() {
		// Without this, every later test would run at the last fixed time.
		DateTimeUtils.setCurrentMillisSystem();
	}

	private static void at(int december, int hour, int minute, int second) {
		// The DateTime is built in the default zone, and the seconds let tests land on boundaries
		// such as :57 and :59.
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, december, hour, minute, second).getMillis());
	}

	/** The set alarms, by request code, as "day-of-month hh:mm:ss". */
	private Map<Integer, String> times() {
		Map<Integer, String> times = new TreeMap<>();
		// The TreeMap keeps request codes in order, so failure messages list alarms by id.
		alarms().forEach((id, time) -> times.put(id, new DateTime(time.longValue()).toString("dd HH:mm:ss")));
		return times;
	}

	private void fire(int requestCode) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
			// The first alarm with the request code is fired, and idling the looper runs the work
			// it posts; a code with no alarm fails the test.
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				alarmManager.fireAlarm(alarm);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no alarm " + requestCode);
	}

	private long lockBroadcasts() {
		return broadcasts("eu.privera.android.parentalcontrol.LOOK_SCREEN");
	}

	@Test
	public void alarmsAreSetAndReArmedWhenTheyFire() {
		// The Wednesday ON at 10:30 is still ahead of 10:00 and falls today, the 16th. The
		// every-day 08:00 has passed, so its alarms fall on the 17th.
		manager.addEvent(3, 10, 30, 11, 0);  // Wednesdays: alarm ids 1 and 2
		manager.addEvent(0, 8, 0, 9, 0);     // every day: 3 and 4
		Map<Integer, String> expected = new TreeMap<>();
		expected.put(1, "16 10:30:00");
		expected.put(2, "16 11:00:59");
		expected.put(3, "17 08:00:00");
		expected.put(4, "17 09:00:59");
		assertEquals(expected, times());

		at(16, 10, 30, 0);
		// Firing Wednesday's ON re-arms it a week later, on the 23rd, and sends one lock
		// broadcast.
		fire(1);
		expected.put(1, "23 10:30:00");
		assertEquals(expected, times());
		assertEquals(1, lockBroadcasts());

		at(17, 9, 0, 59);
		fire(4);
		// On Thursday the every-day OFF moves to the 18th and Wednesday's OFF to the 23rd. Each
		// firing sends a broadcast, taking the count from 1 to 3.
		fire(2);
		expected.put(4, "18 09:00:59");
		expected.put(2, "23 11:00:59");
		assertEquals(expected, times());
		assertEquals(3, lockBroadcasts());
	}

	@Test
	public void nextOccurrenceIsTheNextDayOrWeekdayAtThatTime() {
		// From Wednesday 10:00: Monday gives the 21st, Friday the 18th and Sunday the 20th.
		// Wednesday 9:00 has passed and gives the 23rd. An OFF at Wednesday 10:00 fires at
		// 10:00:59, still ahead of now, so it stays on the 16th.
		int[][] cases = {
				// day (0 every day, 1-7 Monday-Sunday), hour, minute, ON (1) or OFF (0), expected day
				{0, 12, 0, 1, 16}, {0, 8, 0, 1, 17}, {0, 8, 0, 0, 17}, {1, 9, 0, 1, 21}, {5, 9, 0, 1, 18},
				{3, 9, 0, 1, 23}, {3, 11, 0, 1, 16}, {7, 9, 0, 0, 20}, {3, 10, 0, 0, 16}};
		Map<Integer, String> expected = new TreeMap<>();
		for (int id = 0; id < cases.length; id++) {
			int[] c = cases[id];
			scheduler.setAlarm(c[0], c[1], c[2], id, c[3] == 1);
			// Seconds are 0 for an ON alarm and 59 for an OFF alarm.
			expected.put(id, String.format("%02d %02d:%02d:%02d", c[4], c[1], c[2], c[3] == 1 ? 0 : 59));
		}
		assertEquals(expected, times());

		// The same id replaces its alarm; the intent says what fires.
		scheduler.setAlarm(2, 7, 15, 4, false);
		// Id 4 now holds a Tuesday OFF, which falls on the 22nd, replacing the earlier alarm with
		// that id.
		expected.put(4, "22 07:15:59");
		assertEquals(expected, times());
		ShadowAlarmManager.ScheduledAlarm alarm = alarmManager.getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).getRequestCode() == 4).findFirst().get();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(OnTimeAlarmReceiver.class.getName(), fired.getComponent().getClassName());
		// The defaults differ from the expected values, so a missing extra fails the check.
		assertEquals(Arrays.asList(false, 4, 2, 7, 15), Arrays.asList(fired.getBooleanExtra(EXTRA + "set", true),
				fired.getIntExtra(EXTRA + "id", -1), fired.getIntExtra(EXTRA + "day", -1),
				fired.getIntExtra(EXTRA + "hh", -1), fired.getIntExtra(EXTRA + "mm", -1)));
	}

	@Test
	public void filteredSchedulingSetsEveryDayOrWeekdayPeriodsAndScheduleAllCancels() {
		manager.addEvent(0, 18, 0, 19, 0);  // ids 1, 2
		manager.addEvent(2, 7, 0, 8, 0);    // 3, 4
		manager.addEvent(6, 9, 0, 12, 0);   // 5, 6
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), new ArrayList<>(alarms().keySet()));

		// scheduleAll leaves no alarm set.
		scheduler.scheduleAll();
		assertTrue(alarms().isEmpty());
		// false sets only the every-day period's alarms, 1 and 2; true sets only the weekday
		// periods', 3 to 6.
		scheduler.scheduleFiltered(false);
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(alarms().keySet()));
		scheduler.scheduleAll();
		scheduler.scheduleFiltered(true);
		assertEquals(Arrays.asList(3, 4, 5, 6), new ArrayList<>(alarms().keySet()));

		scheduler.cancelByUuid(manager.getEventsForDay(2, false).get(0).getUuid());
		// Cancelling the Tuesday period by uuid removes ids 3 and 4 and leaves Saturday's 5 and 6.
		assertEquals(Arrays.asList(5, 6), new ArrayList<>(alarms().keySet()));
		// Days 2 and 6 still hold stored periods, so they are absent; cancelling alarms did not
		// delete the Tuesday period.
		assertEquals(Arrays.asList(1, 3, 4, 5, 7), scheduler.freeDays(true));
		assertTrue(scheduler.freeDays(false).isEmpty());
	}

	@Test
	public void isNowInPeriodLooksAtTodayOrEveryDayPeriods() {
		manager.addEvent(3, 10, 0, 11, 0);  // Wednesday
		manager.addEvent(4, 14, 0, 15, 0);  // Thursday
		manager.addEvent(0, 12, 0, 13, 0);  // every day

		// true looks at today's weekday periods, false at every-day periods. At 10:30 only
		// Wednesday's matches, and at 12:30 only the every-day one.
		at(16, 10, 30, 0);
		assertTrue(scheduler.isNowInPeriod(true));
		assertFalse(scheduler.isNowInPeriod(false));
		at(16, 12, 30, 0);
		assertFalse(scheduler.isNowInPeriod(true));
		assertTrue(scheduler.isNowInPeriod(false));
		at(16, 14, 30, 0);
		assertFalse(scheduler.isNowInPeriod(true));
		// Thursday's 14:00-15:00 counts only on a Thursday, the 17th.
		at(17, 14, 30, 0);
		assertTrue(scheduler.isNowInPeriod(true));

		// From just after the start minute to second 57 of the end minute.
		at(16, 10, 0, 0);
		assertFalse(scheduler.isNowInPeriod(true));
		at(16, 10, 0, 1);
		assertTrue(scheduler.isNowInPeriod(true));
		at(16, 11, 0, 57);
		assertTrue(scheduler.isNowInPeriod(true));
		// The period ends at second 57, ahead of the OFF alarm, which fires at 11:00:59.
		at(16, 11, 0, 58);
		assertFalse(scheduler.isNowInPeriod(true));
	}
}
