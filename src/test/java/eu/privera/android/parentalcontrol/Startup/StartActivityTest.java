/*
 * Checks where StartActivity routes on launch. A first start goes to mode choice, a logged-in
 * parent to the device list, and a logged-in child to the child home. An uninstalled child device
 * whose server status is 0 goes to the disabled screen. route starts the launcher and returns the
 * class name of the activity it starts next.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.ChildTasksManager;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's routes. */
public class StartActivityTest extends AppTest {

	/** Starts the launcher activity and returns the screen it routes to. */
	private static String route() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		// There must be a started activity; with none, getNextStartedActivity returns null and
		// this line throws.
		return next.getComponent().getClassName();
	}

	@Test
	public void firstStartRoutesToModeChoice() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A first start also creates the Devices directory in the app's files dir.
		assertTrue(new File(start.getFilesDir(), "Devices").isDirectory());
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(FirstTimeActivity.class.getName(), next.getComponent().getClassName());

		// The first-time screen is built from the launcher's own intent and must show both mode
		// buttons.
		Activity firstTime = Robolectric.buildActivity(FirstTimeActivity.class, next).setup().get();
		List<String> texts = StartApp.texts(firstTime.getWindow().getDecorView());
		// The text list is the failure message, so a miss shows what was on screen.
		assertTrue(texts.toString(), texts.contains("Parent"));
		assertTrue(texts.toString(), texts.contains("Child"));
	}

	@Test
	public void parentRoutesToDeviceList() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Parent", "ann@example.org", "secret1");
		assertEquals(SelectChildDeviceActivity.class.getName(), route());
	}

	@Test
	public void childRoutesToHome() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		assertEquals(TasksListActivity.class.getName(), route());
	}

	@Test
	public void disabledDeviceRoutesToDisabledScreen() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		new ChildTasksManager(context).uninstall();
		long devId = settings().getDevId();
		// The server's status 0 is set in the background, so the route is read only after it has
		// landed.
		waitFor(() -> server.deviceStatus(devId) == 0);
		assertEquals(DisabledDeviceActivity.class.getName(), route());
	}
}
