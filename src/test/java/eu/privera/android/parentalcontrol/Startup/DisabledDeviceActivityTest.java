/*
 * Drives the disabled-device screen. A child device is uninstalled so the server marks it status
 * 0, and the launcher then routes to DisabledDeviceActivity. Pressing enable and confirming asks
 * the server to turn the device on. An unreadable reply shows the server-down dialog and leaves
 * the device off. Once the server answers normally, the status becomes 1 on both sides and the
 * screen goes back to the launcher, which routes to the child home.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.ChildTasksManager;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A disabled child device is enabled again from its start screen. */
public class DisabledDeviceActivityTest extends AppTest {

	@Test
	public void enableTurnsTheDeviceBackOn() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		long devId = settings().getDevId();
		// uninstall reports status 0 to the server in the background, hence the wait.
		new ChildTasksManager(context).uninstall();
		waitFor(() -> server.deviceStatus(devId) == 0);

		Activity disabled = next(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertTrue(disabled instanceof DisabledDeviceActivity);
		// A reply that can't be read leaves the device off.
		serveOnly("{}");
		click(screen(disabled), context.getString(R.string.activity_disabled_device_enable_button));
		click(dialog(), context.getString(R.string.activity_disabled_device_enable_alert_yes_button));
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
		// After the failed reply, no new screen is started and the stored status stays 0.
		assertNull(shadowOf(disabled).peekNextStartedActivity());
		assertEquals(0, settings().getDeviceStatus());
		// Dismissed so the next dialog() call finds the confirmation dialog rather than this
		// error.
		ShadowDialog.getLatestDialog().dismiss();

		restoreServer();
		click(screen(disabled), context.getString(R.string.activity_disabled_device_enable_button));
		click(dialog(), context.getString(R.string.activity_disabled_device_enable_alert_yes_button));

		// next follows the started activity, here StartActivity, which now routes on to the child
		// home.
		Activity start = next(disabled);
		assertTrue(start instanceof StartActivity);
		assertEquals(1, server.deviceStatus(devId));
		assertEquals(1, settings().getDeviceStatus());
		assertEquals(TasksListActivity.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
