/*
 * Tests the rules of the ChildSettingsStore singleton under Robolectric: the result codes of
 * addSlot and updateSlot, free days and list rows in both scheduler modes, and a full reset. The
 * codes seen are 0 for accepted, 1 for a day outside 0..7, 2 for equal start and end, 3 for an
 * overlap, 5 for an unknown id and 6 for an end before the start. Day 0 holds the "Every day"
 * periods, and days 1 to 7 run Monday to Sunday.
 */
package eu.privera.android.parentalcontrol.Parent.ChildSettings;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the parent's scheduler screens rest on: periods of a day, free days, list rows. */
@RunWith(RobolectricTestRunner.class)
public class ChildSettingsStoreTest {

	/**
	 * getInstance gives one store shared by every test, so it is emptied before each one.
	 */
	private final ChildSettingsStore store = ChildSettingsStore.getInstance();

	@Before
	public void emptyStore() {
		// Both resets run, so nothing from the previous test remains.
		store.resetAll();
		store.clearForNewChild();
	}

	@Test
	public void addRefusesBadDaysAndTimesAndOverlaps() {
		assertEquals(1, store.addSlot(-1, 8, 0, 9, 0));
		assertEquals(1, store.addSlot(8, 8, 0, 9, 0));
		assertEquals(2, store.addSlot(1, 8, 0, 8, 0));
		assertEquals(6, store.addSlot(1, 9, 0, 8, 0));
		// 22:00-01:00 ends before it starts on the same day, so it gets code 6 like 09:00-08:00.
		assertEquals(6, store.addSlot(1, 22, 0, 1, 0)); // a period cannot cross midnight

		assertEquals(0, store.addSlot(1, 8, 0, 10, 0));
		// Every way of sharing time with 08:00-10:00 is an overlap.
		for (int[] t : new int[][]{{8, 0, 10, 0}, {8, 0, 9, 0}, {9, 0, 10, 0}, {8, 0, 11, 0}, {7, 0, 10, 0},
				{7, 0, 11, 0}, {8, 30, 9, 30}, {7, 0, 8, 1}, {9, 59, 12, 0}}) {
			// The tuple is the failure message, naming the case that was not refused; one shared
			// minute, as in 07:00-08:01 or 09:59-12:00, is already an overlap.
			assertEquals(Arrays.toString(t), 3, store.addSlot(1, t[0], t[1], t[2], t[3]));
		}
		// Periods that only touch, and the same time on another day, fit.
		assertEquals(0, store.addSlot(1, 7, 0, 8, 0));
		assertEquals(0, store.addSlot(1, 10, 0, 11, 0));
		assertEquals(0, store.addSlot(2, 8, 0, 10, 0));
		assertEquals(0, store.addSlot(0, 8, 0, 10, 0));
		// Day 1 holds three periods; the flag changes the count returned for the same day from 3
		// to 2.
		assertEquals(3, store.getSlotsForDay(1, false).size());
		assertEquals(2, store.getSlotsForDay(1, true).size());
	}

	@Test
	public void updateChangesTimesOnlyAndSkipsItself() {
		store.addSlot(3, 8, 0, 9, 0);
		store.addSlot(3, 12, 0, 13, 0);
		UUID morning = store.getSlotsForDay(3, false).get(0).getUuid();

		// 08:00-10:00 overlaps only the period's own old 08:00-09:00, which is skipped, so the
		// update succeeds.
		assertEquals(0, store.updateSlot(morning, 8, 0, 10, 0)); // overlaps only its old self
		// Extending to 12:30 overlaps 12:00-13:00 and is refused.
		assertEquals(3, store.updateSlot(morning, 8, 0, 12, 30));
		assertEquals(6, store.updateSlot(morning, 10, 0, 9, 0));
		assertEquals(2, store.updateSlot(morning, 9, 0, 9, 0));
		assertEquals(5, store.updateSlot(UUID.randomUUID(), 14, 0, 15, 0));
		TimeEvent edited = store.findSlot(morning);
		// Only the times change: the period stays on day 3, printed zero-padded.
		assertEquals("08:00 - 10:00", edited.toString());
		assertEquals(3, edited.getDay());

		store.removeSlot(morning);
		assertNull(store.findSlot(morning));
		assertEquals(1, store.getTimeTasks().size());
	}

	@Test
	public void freeDaysAndListRowsFollowTheMode() {
		Context context = RuntimeEnvironment.getApplication();
		// Daily mode checks only day 0, while per-day mode checks days 1 to 7.
		assertEquals(Arrays.asList(0), store.getFreeDays(false));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), store.getFreeDays(true));
		// An empty list gets one row with id 0 saying no play time is set.
		assertEquals(Arrays.asList("0 No play time set"), rows(store.buildListItems(context, true)));

		store.addSlot(0, 20, 0, 21, 0);
		store.addSlot(2, 16, 0, 17, 0);
		store.addSlot(2, 8, 0, 9, 0);
		store.addSlot(7, 10, 0, 12, 0);
		assertEquals(new ArrayList<Integer>(), store.getFreeDays(false));
		// Only days 2 and 7, plus the daily day 0, have periods, so 1, 3, 4, 5 and 6 remain free.
		assertEquals(Arrays.asList(1, 3, 4, 5, 6), store.getFreeDays(true));
		assertEquals(Arrays.asList("1 Every day:  20:00 - 21:00"), rows(store.buildListItems(context, true)));

		List<TimeSlot> daily = store.buildListItems(context, false);
		// Sorting gives the order of TimeSlot's comparison; free days get id 0 and periods id 1,
		// with Tuesday's two periods in start order.
		java.util.Collections.sort(daily);
		assertEquals(Arrays.asList("0 Monday: no play time set", "1 Tuesday:  08:00 - 09:00", "1 Tuesday:  16:00 - 17:00",
				"0 Wednesday: no play time set", "0 Thursday: no play time set", "0 Friday: no play time set",
				"0 Saturday: no play time set", "1 Sunday:  10:00 - 12:00"), rows(daily));
	}

	@Test
	public void aResetStoreKeepsNothingOfTheDeviceBefore() throws Exception {
		store.loadFromJson(new JSONObject("{\"scheduler\":{\"schedulerOn\":true,\"schedulerDay\":true,\"timeTasks\":["
				+ "{\"Id\":\"" + UUID.randomUUID() + "\",\"day\":1,\"startHour\":8,\"startMinute\":0,\"endHour\":9,"
				+ "\"endMinute\":0,\"startId\":-1,\"endId\":-2}]},\"timer\":{\"timerOn\":true,\"timerDuration\":90},"
				+ "\"advanced\":{\"soundLock\":true}}"));
		store.setDeviceId(7);
		store.setDeviceName("Tom_tablet");

		store.resetAll();
		// After resetAll, the store is not loaded until the next loadFromJson.
		assertFalse(store.isLoaded());
		// A document without periods or timer, as another device may have stored.
		store.loadFromJson(new JSONObject("{\"advanced\":{\"soundLock\":false}}"));
		assertTrue(store.isLoaded());
		assertEquals(-1, store.getDeviceId());
		assertNull(store.getDeviceName());
		assertFalse(store.isSchedulerOn() || store.isSchedulerDay() || store.isTimerOn() || store.isSoundLock());
		assertEquals(0, store.getTimerDuration());
		assertEquals(0, store.getTimeTasks().size());
		// Re-adding the old 08:00-09:00 Monday period succeeds, proving the earlier one is gone.
		assertEquals(0, store.addSlot(1, 8, 0, 9, 0));
	}

	private static List<String> rows(List<TimeSlot> slots) {
		List<String> rows = new ArrayList<>();
		for (TimeSlot slot : slots) {
			rows.add(slot.getId() + " " + slot.getName());
		}
		return rows;
	}
}
