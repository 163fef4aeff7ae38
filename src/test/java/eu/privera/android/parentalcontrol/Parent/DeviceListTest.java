package eu.privera.android.parentalcontrol.Parent;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.TimeZone;

import eu.privera.android.parentalcontrol.Parent.ChildSettings.ChildSettingsActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent's home lists the account's active child devices. */
public class DeviceListTest extends ParentTest {

	@Test
	public void listsChildDevicesWithLastDayAndOpensTheirSettingsAndDiary() throws Exception {
		SelectChildDeviceActivity list = parentWithTwoChildren();
		// The parent's own device is not listed; neither child has been used yet.
		assertEquals(2, ((RecyclerView) list.findViewById(R.id.activity_select_child_device_recycler_view)).getChildCount());
		assertEquals("No activity recorded yet.", text(row(screen(list), "Tom_tablet"), R.id.list_select_child_device_info));
		assertEquals("No activity recorded yet.", text(row(screen(list), "Eva_phone"), R.id.list_select_child_device_info));

		// A device's settings open in their own screen for that device.
		click(row(screen(list), "Eva_phone"), "Settings");
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals(ChildSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(evaId, settings.getLongExtra("DeviceId", -1));

		// A device's diary opens in the home screen; Back returns to the list, reloaded.
		server.addSession(tomId, "com.game", "Game", LocalDateTime.of(2024, 3, 4, 10, 0), LocalDateTime.of(2024, 3, 4, 10, 45));
		server.addSession(tomId, "com.chat", "Chat", LocalDateTime.of(2024, 3, 5, 9, 0), LocalDateTime.of(2024, 3, 5, 9, 30));
		click(row(screen(list), "Tom_tablet"), "Diary");
		waitFor(() -> find(screen(list), "Tue, 5 Mar 2024") != null);
		assertNull(find(screen(list), "Child devices"));
		back(list);
		// The zone is the one Tom's device reported when it was registered.
		String tom = "Last activity: Tue, 5 Mar 2024 09:30\nDuration: 0h 30m\n" + TimeZone.getDefault().getID();
		waitFor(() -> tom.equals(text(row(screen(list), "Tom_tablet"), R.id.list_select_child_device_info)));
		assertEquals("No activity recorded yet.", text(row(screen(list), "Eva_phone"), R.id.list_select_child_device_info));

		// The account's licence.
		click(screen(list), "License");
		waitFor(() -> list.findViewById(R.id.fragment_parent_child_license_button_update).isEnabled());
		assertTrue(StartApp.texts(screen(list)).contains("No license"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
