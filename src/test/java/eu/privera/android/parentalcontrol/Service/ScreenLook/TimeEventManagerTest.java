/*
 * Tests TimeEventManager's add, update, delete and lookups on a fresh manager for each test,
 * through the integer codes it returns. The codes seen are 0 stored, 1 day out of range, 2 equal
 * start and end, 3 overlap, 5 unknown uuid and 6 start after end. Refused periods are never
 * stored, which the event counts confirm. errorCodesHaveTheirMessages maps codes 0 to 6 to their
 * string resources; a code outside that range gets the no-error text.
 */
package eu.privera.android.parentalcontrol.Service.ScreenLook;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the locked periods: what TimeEventManager stores and what it refuses, by code. */
public class TimeEventManagerTest extends AppTest {

	private TimeEventManager manager;

	@Before
	public void open() {
		// A new manager before each test, made from the context that AppTest provides.
		manager = new TimeEventManager(context);
	}

	/**
	 * times holds start hour, start minute, end hour and end minute, in that order.
	 */
	private void assertRefused(int code, int day, int... times) {
		assertEquals(code, manager.addEvent(day, times[0], times[1], times[2], times[3]));
	}

	@Test
	public void addRefusesBadDaysEmptyOrReversedPeriodsAndOverlaps() {
		assertEquals(0, manager.addEvent(3, 10, 0, 11, 0));

		// Checked in this order: day, equal times, start after end, overlap.
		assertRefused(1, 8, 10, 0, 11, 0);
		// A bad day with reversed times still gives 1, so the day is checked before the times.
		assertRefused(1, -1, 13, 0, 12, 0);
		assertRefused(2, 3, 12, 0, 12, 0);
		// Both 13:00-12:00 and 10:30-10:00 end before they start and give 6.
		assertRefused(6, 3, 13, 0, 12, 0);
		assertRefused(6, 3, 10, 30, 10, 0);
		// Each case shares time with 10:00-11:00: the same period, shifted, containing, contained,
		// or sharing a start or an end.
		int[][] overlaps = {{10, 0, 11, 0}, {10, 30, 11, 30}, {9, 30, 10, 30}, {9, 0, 12, 0},
				{10, 15, 10, 45}, {10, 0, 11, 30}, {9, 30, 11, 0}, {10, 0, 10, 30}, {10, 30, 11, 0}};
		for (int[] overlap : overlaps) {
			assertRefused(3, 3, overlap);
		}
		assertEquals(1, manager.getAllEvents().size());

		// Periods that only touch are free, and each day (0 = every day) has its own periods.
		assertEquals(0, manager.addEvent(3, 11, 0, 12, 0));
		// 9:00-10:00 and 11:00-12:00 only touch the stored period; days 0 and 4 take the same
		// times as day 3 without conflict.
		assertEquals(0, manager.addEvent(3, 9, 0, 10, 0));
		assertEquals(0, manager.addEvent(0, 10, 0, 11, 0));
		assertEquals(0, manager.addEvent(4, 10, 0, 11, 0));

		List<TimeEvent> events = manager.getAllEvents();
		assertEquals(5, events.size());
		List<TimeEvent> day3 = manager.getEventsForDay(3, false);
		// sort(null) uses TimeEvent's natural order, which here puts the periods by start time.
		day3.sort(null);
		assertEquals("[09:00 - 10:00, 10:00 - 11:00, 11:00 - 12:00]", day3.toString());
		assertEquals(2, manager.getEventsForDay(3, true).size());
		// A day out of range gives null rather than an empty list.
		assertNull(manager.getEventsForDay(8, false));
		Set<Integer> alarmIds = new HashSet<>();
		for (TimeEvent event : events) {
			alarmIds.add(event.getStartId());
			alarmIds.add(event.getEndId());
		}
		// Five periods with two ids each make 10 distinct ids.
		assertEquals("each period has its own ON and OFF alarm id", 10, alarmIds.size());
	}

	@Test
	public void updateKeepsDayAndAlarmIdsAndRefusesLikeAdd() {
		manager.addEvent(2, 8, 0, 9, 0);
		manager.addEvent(2, 12, 0, 13, 0);
		manager.addEvent(5, 8, 0, 9, 0);
		TimeEvent event = manager.getEventsForDay(2, false).get(0);
		UUID uuid = event.getUuid();

		// Equal times give 2, reversed times give 6, a period reaching into 12:00-13:00 gives 3,
		// and an unknown uuid gives 5.
		assertEquals(2, manager.updateEvent(uuid, 9, 0, 9, 0));
		assertEquals(6, manager.updateEvent(uuid, 9, 0, 8, 0));
		assertEquals(3, manager.updateEvent(uuid, 8, 0, 12, 30));
		assertEquals(5, manager.updateEvent(UUID.randomUUID(), 8, 0, 9, 0));
		// Its own old times don't count, nor do other days' periods.
		assertEquals(0, manager.updateEvent(uuid, 8, 30, 12, 0));

		TimeEvent updated = manager.getEvent(uuid);
		assertEquals("08:30 - 12:00", updated.toString());
		assertEquals(2, updated.getDay());
		// An update keeps the event's day and both alarm ids, so alarms set for it still match it.
		assertEquals(event.getStartId(), updated.getStartId());
		assertEquals(event.getEndId(), updated.getEndId());
		assertEquals(3, manager.getAllEvents().size());

		manager.deleteEvent(uuid);
		// After deleteEvent, getEvent returns null for that uuid.
		assertNull(manager.getEvent(uuid));
		assertEquals(2, manager.getAllEvents().size());
	}

	@Test
	public void errorCodesHaveTheirMessages() {
		// The array index is the error code.
		int[] messages = {R.string.error_timeToDay_no_error, R.string.error_timeToDay_day_out_range,
				R.string.error_timeToDay_equal_start_end, R.string.error_timeToDay_overlap_period,
				R.string.error_timeToDay_index_outside, R.string.error_timeToDay_error_set,
				R.string.error_timeToDay_start_bigger_end};
		for (int code = 0; code < messages.length; code++) {
			assertEquals(context.getString(messages[code]), manager.getErrorMessage(code));
		}
		// 42 is outside the codes and gets the no-error text.
		assertEquals(context.getString(R.string.error_timeToDay_no_error), manager.getErrorMessage(42));
	}
}
