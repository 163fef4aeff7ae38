/*
 * Tests the settings document in a round trip: SettingsUploader.buildSettingsJson writes it and
 * ChildSettingsStore.loadFromJson reads it. The test pins the writer's top-level key order and the
 * size of each time-task object. It then checks that the flags, the timer duration and the time
 * tasks read back equal what was written. Finally, writing the store's values again must give
 * exactly the same text, so neither side loses or reorders anything.
 */
package eu.privera.android.parentalcontrol.server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildSettingsStore;
import eu.privera.android.parentalcontrol.Service.ScreenLook.TimeEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings document SettingsUploader writes, read back by the parent's ChildSettingsStore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJsonTest {

	@Test
	public void documentHasEveryKeyAndReadsBackAsWritten() throws Exception {
		// Random ids ensure a task can only match by being read back, not by a default value.
		UUID monday = UUID.randomUUID();
		UUID everyDay = UUID.randomUUID();
		List<TimeEvent> periods = Arrays.asList(new TimeEvent(monday, 1, 8, 5, 9, 30, 11, 12),
				new TimeEvent(everyDay, 0, 20, 0, 21, 45, 13, 14));
		// The arguments map as follows, judging by the call rebuilt from the store: scheduler on
		// true, scheduler day false, timer on true, timer duration 135, sound lock true.
		String text = SettingsUploader.buildSettingsJson(true, false, periods, true, 135, true).toString();

		JSONObject document = new JSONObject(text);
		// Android's org.json keeps keys in insertion order, so this fixes the order in which the
		// writer adds the three sections.
		assertEquals("[scheduler, timer, advanced]", Arrays.toString(keys(document)));
		JSONObject first = document.getJSONObject("scheduler").getJSONArray("timeTasks").getJSONObject(0);
		assertEquals(monday.toString(), first.getString("Id"));
		// Exactly eight fields per task object: a field added or dropped on the writing side fails
		// here.
		assertEquals(8, first.length());

		ChildSettingsStore store = ChildSettingsStore.getInstance();
		store.loadFromJson(document);
		assertTrue(store.isLoaded());
		assertTrue(store.isSchedulerOn());
		assertFalse(store.isSchedulerDay());
		assertTrue(store.isTimerOn());
		assertEquals(135, store.getTimerDuration());
		assertTrue(store.isSoundLock());
		assertEquals(2, store.getTimeTasks().size());
		// Index-by-index comparison: the store must keep the tasks in the order they were written.
		for (int i = 0; i < 2; i++) {
			TimeEvent written = periods.get(i);
			TimeEvent read = store.getTimeTasks().get(i);
			assertEquals(written.getUuid(), read.getUuid());
			assertEquals(written.getDay(), read.getDay());
			// The text form is compared as a whole, beyond the fields checked through getters.
			assertEquals(written.toString(), read.toString());
			assertEquals(written.getStartId(), read.getStartId());
			assertEquals(written.getEndId(), read.getEndId());
		}

		// What the store holds is written again unchanged.
		assertEquals(text, SettingsUploader.buildSettingsJson(store.isSchedulerOn(), store.isSchedulerDay(),
				store.getTimeTasks(), store.isTimerOn(), store.getTimerDuration(), store.isSoundLock()).toString());
	}

	/**
	 * Lists the object's names in iteration order, sized by length(), so Arrays.toString gives a
	 * text such as "[scheduler, timer, advanced]".
	 */
	private static String[] keys(JSONObject object) {
		String[] keys = new String[object.length()];
		java.util.Iterator<String> names = object.keys();
		for (int i = 0; names.hasNext(); i++) {
			keys[i] = names.next();
		}
		return keys;
	}
}
