/*
 * Exercises how a child device pulls the settings document a parent saved on the server and
 * applies it. Flags and the timer length are copied, and the scheduled periods are replaced by the
 * document's valid ones with fresh alarms. The child then uploads what it now holds. Each test
 * starts from a logged-in child plus a parent device on the same account, which parentSaves uses
 * to store a document for the child. A sync counts as finished once the LOOK_SCREEN broadcast
 * count rises. Fields the document leaves out, or a missing document, keep the local values.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEventManager;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a child device applies the settings document the parent saved on the server. */
public class SettingsSyncerTest extends AppTest {

	private ParentalSettings settings;
	/**
	 * addEvent takes day, start hour, start minute, end hour and end minute, as the printed rows
	 * below show.
	 */
	private TimeEventManager periods;
	private long parentDevId;

	@Before
	public void childDevice() throws Exception {
		createAccount("ann@example.com", "secret1");
		logIn("Child", "ann@example.com", "secret1");
		settings = ParentalSettings.getInstance(context);
		periods = new TimeEventManager(context);
		// Id of the second device on the account, sent as the device that saved the document.
		parentDevId = addParentDevice("ann@example.com", "secret1");
	}

	private void parentSaves(String document) {
		// The timestamp string is fixed; a reply whose info is not success stops the test here.
		JSONObject reply = new ServerRequests(context).sendParentChildSettings(settings.getEmail(), settings.getPassword(),
				settings.getToken(), String.valueOf(settings.getDevId()), "2026-12-16 10:00:00", String.valueOf(parentDevId), document);
		assertEquals("success", reply.optString("info"));
	}

	/** Runs one sync to its end, marked by the LOOK_SCREEN broadcast it sends last. */
	private void sync() {
		// The count is read before the sync starts, so an earlier broadcast cannot end the wait.
		long sent = lookBroadcasts();
		new SettingsSyncer(context).syncSettings(true);
		waitFor(() -> lookBroadcasts() > sent);
	}

	private long lookBroadcasts() {
		return broadcasts("eu.privera.android.parentalcontrol.LOOK_SCREEN");
	}

	private List<Integer> alarmIds() {
		// Ids in the key order of alarms(); each period takes two, so one period in an empty store
		// gives [1, 2].
		return new ArrayList<>(alarms().keySet());
	}

	private List<TimeEvent> rows() {
		List<TimeEvent> rows = periods.getAllEvents();
		// Sorting with null uses TimeEvent's natural order, so the string comparison does not
		// depend on storage order.
		rows.sort(null);
		return rows;
	}

	@Test
	public void appliesTheDocumentAndRecreatesItsValidPeriodsWithAlarms() throws Exception {
		// A period already on day 5, 06:00 to 07:00, holding alarm ids 1 and 2.
		periods.addEvent(5, 6, 0, 7, 0);
		assertEquals(Arrays.asList(1, 2), alarmIds());
		// The child's own upload is awaited first, so the parent's document is saved after it.
		waitFor(() -> server.settingsDocument(settings.getDevId()) != null); // the child's own upload

		// Of five entries, only day 1 08:00–09:30 and day 3 18:15–19:00 are valid. Day 2 ends
		// before it starts, the second day 1 entry starts at 09:00 inside 08:00–09:30, and day 9
		// is refused.
		parentSaves("{\"scheduler\":{\"schedulerOn\":true,\"schedulerDay\":true,\"timeTasks\":["
				+ "{\"day\":1,\"startHour\":8,\"startMinute\":0,\"endHour\":9,\"endMinute\":30},"
				+ "{\"day\":3,\"startHour\":18,\"startMinute\":15,\"endHour\":19,\"endMinute\":0},"
				+ "{\"day\":2,\"startHour\":10,\"startMinute\":0,\"endHour\":9,\"endMinute\":0},"
				+ "{\"day\":1,\"startHour\":9,\"startMinute\":0,\"endHour\":10,\"endMinute\":0},"
				+ "{\"day\":9,\"startHour\":9,\"startMinute\":0,\"endHour\":10,\"endMinute\":0}]},"
				+ "\"timer\":{\"timerOn\":true,\"timerDuration\":75},\"advanced\":{\"soundLock\":true}}");
		sync();

		assertTrue(settings.isScheduler() && settings.isSchedulerDaily() && settings.isTimeLimit() && settings.isSoundLock());
		assertEquals(75, settings.getTimeLimitDuration());
		// The old period and its alarms are gone; refused entries (reversed, overlapping, day 9) are left out.
		List<TimeEvent> rows = rows();
		assertEquals("[08:00 - 09:30, 18:15 - 19:00]", rows.toString());
		assertEquals(Arrays.asList(1, 3), Arrays.asList(rows.get(0).getDay(), rows.get(1).getDay()));
		// Ids 1 and 2 are dropped and numbering continues, so the two new periods take 3, 4 and 5,
		// 6.
		assertEquals(Arrays.asList(3, 4, 5, 6), alarmIds());

		// The child then uploads what it now holds.
		waitFor(() -> server.settingsDocument(settings.getDevId()).contains("\"startId\":5"));
		JSONObject scheduler = new JSONObject(server.settingsDocument(settings.getDevId())).getJSONObject("scheduler");
		assertEquals(2, scheduler.getJSONArray("timeTasks").length());
	}

	/** One syncer syncs again, and a reply that is no JSON still ends the sync. */
	@Test
	public void syncsAgainAndOutlivesAnUnreadableReply() throws Exception {
		SettingsSyncer syncer = new SettingsSyncer(context);
		long sent = lookBroadcasts();
		syncer.syncSettings(true);
		// Exact counts show that each call sends one broadcast, including the call that gets the
		// unreadable reply.
		waitFor(() -> lookBroadcasts() == sent + 1);
		serveOnly("Bad gateway");
		syncer.syncSettings(true);
		waitFor(() -> lookBroadcasts() == sent + 2);
	}

	@Test
	public void keepsWhatTheDocumentLeavesOutAndEverythingWithoutOne() {
		settings.setTimeLimit(true);
		settings.setTimeLimitDuration(30);
		settings.setSoundLock(true);

		// Nothing is saved for this child yet, so the timer and sound lock set above survive the
		// sync.
		sync(); // no document saved yet
		assertTrue(settings.isTimeLimit() && settings.isSoundLock());
		assertEquals(30, settings.getTimeLimitDuration());

		// A period on day 0, 20:00 to 21:00, taking alarm ids 1 and 2.
		periods.addEvent(0, 20, 0, 21, 0);
		waitFor(() -> server.settingsDocument(settings.getDevId()) != null); // the child's own upload
		// This document holds only a timer duration, with no on flag, scheduler or advanced block.
		parentSaves("{\"timer\":{\"timerDuration\":50}}");
		sync();
		assertEquals(50, settings.getTimeLimitDuration());
		// Only the duration moves from 30 to 50; the flags left out keep their values, and the
		// period and alarms 1, 2 stay as they were.
		assertTrue(settings.isTimeLimit() && settings.isSoundLock());
		assertFalse(settings.isScheduler());
		assertEquals("[20:00 - 21:00]", periods.getAllEvents().toString());
		assertEquals(Arrays.asList(1, 2), alarmIds());
	}
}
