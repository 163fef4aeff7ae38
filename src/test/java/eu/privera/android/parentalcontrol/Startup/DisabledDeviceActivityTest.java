package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.ChildTasksManager;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: a disabled child device is enabled again from its start screen. */
public class DisabledDeviceActivityTest extends AppTest {

	@Test
	public void enableTurnsTheDeviceBackOn() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		long devId = settings().getDevId();
		new ChildTasksManager(context).uninstall();
		waitFor(() -> server.deviceStatus(devId) == 0);

		Activity disabled = next(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertTrue(disabled instanceof DisabledDeviceActivity);
		click(screen(disabled), context.getString(R.string.activity_disabled_device_enable_button));
		click(dialog(), context.getString(R.string.activity_disabled_device_enable_alert_yes_button));

		Activity start = next(disabled);
		assertTrue(start instanceof StartActivity);
		assertEquals(1, server.deviceStatus(devId));
		assertEquals(1, settings().getDeviceStatus());
		assertEquals(TasksListActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
