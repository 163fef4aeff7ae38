/*
 * Registers accounts through the form reached from the login screen. A parent registration creates
 * an account the server accepts for login and registers the device with status 1 and the default
 * time zone. It also stores the free licence ending in year 3000 and opens the device list. A
 * child can register the account and name its device; a parent on a new device then logs into that
 * account and sees the name listed. Two differing email entries are refused with a dialog, and
 * back returns to the login form without finishing the activity.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering an account from the login screen. */
public class RegisterFragmentTest extends AppTest {

	@Test
	public void parentRegistersAccountAndDevice() throws Exception {
		Activity first = chooseMode("Parent");
		// The email is given twice, as entry and repeat, followed by the password.
		register(first, "ann@example.org", "ann@example.org", "secret1");
		Activity home = next(first);
		assertTrue(home instanceof SelectChildDeviceActivity);

		// A login with the new credentials shows the account now exists on the server.
		JSONObject login = new ServerRequests(context).login("ann@example.org", "secret1", "false");
		assertEquals("success", login.getString("info"));
		long devId = settings().getDevId();
		assertEquals(1, server.deviceStatus(devId));
		assertEquals(TimeZone.getDefault().getID(), server.deviceZone(devId));
		assertEquals(0, settings().getSubscription());
		assertEquals(3000, settings().getSubscriptionEnding().getYear());
		assertFalse(settings().isFirstTimeStart());
	}

	/** A child registers the account, then a parent's device joins it and lists the child. */
	@Test
	public void childAndParentDevicesShareOneAccount() {
		Activity child = chooseMode("Child");
		register(child, "ann@example.org", "ann@example.org", "secret1");
		// The naming field appears only after registration finishes in the background, so the test
		// waits for it.
		waitFor(() -> child.findViewById(R.id.fragment_startup_devname_edittext) != null);
		nameDevice(child, "Tom_phone");
		assertTrue(next(child) instanceof TasksListActivity);
		long childDevId = settings().getDevId();

		// After newDevice the parent logs in on a separate device, so it gets its own device id.
		newDevice();
		Activity parent = logIn("Parent", "ann@example.org", "secret1");
		Activity list = next(parent);
		long parentDevId = settings().getDevId();
		assertNotEquals(childDevId, parentDevId);
		assertEquals(1, server.deviceStatus(childDevId));
		assertEquals(1, server.deviceStatus(parentDevId));
		// The list fills in the background until it shows the child's device name.
		waitFor(() -> find(screen(list), "Tom_phone") != null);
	}

	@Test
	public void differentEmailsAreRefused() {
		Activity first = chooseMode("Parent");
		register(first, "ann@example.org", "anne@example.org", "secret1");
		assertNotNull(dialogShowing(context.getString(R.string.fragment_register_java_dialog_message_error_email1_email2_diff)));
		assertNull(shadowOf(first).peekNextStartedActivity());
		assertTrue(settings().isFirstTimeStart());

		// Back from the form returns to the login screen.
		ShadowDialog.getLatestDialog().dismiss();
		first.onBackPressed();
		// Back from the form brings the login fields again, and the activity must not be
		// finishing.
		waitFor(() -> first.findViewById(R.id.fragment_login_email) != null);
		assertFalse(first.isFinishing());
	}
}
