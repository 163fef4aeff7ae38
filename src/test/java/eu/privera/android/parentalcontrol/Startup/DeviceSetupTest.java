/*
 * Runs DeviceSetup.register against the test server and reads back its SparseArray of errors. Keys
 * are 2 for device registration, 1 for the time zone and 3 for the licence. A successful run
 * leaves the device with status 1 and the default time zone on the server. A refused password, an
 * empty JSON reply or a stopped server make steps fail. A second call on the same instance reports
 * only its own outcome.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.util.SparseArray;

import org.json.JSONObject;
import org.junit.Test;

import java.util.TimeZone;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DeviceSetup's error collection: device registration under key 2, the time zone under key 1, the
 * licence under key 3; a call reports only its own errors.
 */
public class DeviceSetupTest extends AppTest {

	/** What LoginFragment stores from a successful login before it sets the device up. */
	private void loggedIn(String email, String password) throws Exception {
		// The reply's uid and pwdtoken are copied into the settings before register runs.
		JSONObject reply = new ServerRequests(context).login(email, password, "true");
		settings().setEmail(email);
		settings().setUserId(reply.getLong("uid"));
		settings().setToken(reply.getString("pwdtoken"));
	}

	@Test
	public void allStepsDoneGiveNoErrors() throws Exception {
		createAccount("ann@example.org", "secret1");
		loggedIn("ann@example.org", "secret1");
		SparseArray<String> errors = new DeviceSetup(context).register(2, "ann@example.org", "secret1");
		assertEquals(0, errors.size());
		long devId = settings().getDevId();
		assertEquals(1, server.deviceStatus(devId));
		assertEquals(TimeZone.getDefault().getID(), server.deviceZone(devId));
	}

	@Test
	public void refusedDeviceFailsEveryStep() throws Exception {
		createAccount("ann@example.org", "secret1");
		loggedIn("ann@example.org", "secret1");
		// The wrong password gets the device refused, and the later steps then fail too, filling
		// all three keys.
		SparseArray<String> errors = new DeviceSetup(context).register(2, "ann@example.org", "wrong1");
		assertEquals(3, errors.size());
		assertEquals("Error Register device", errors.get(2));
		assertEquals("Error updating time zone", errors.get(1));
		assertEquals("Error getting license", errors.get(3));
	}

	@Test
	public void unreadableReplyIsNoRegisteredDevice() throws Exception {
		// No account exists here, and every reply is an empty object carrying no device id.
		serveOnly("{}");
		SparseArray<String> errors = new DeviceSetup(context).register(2, "ann@example.org", "secret1");
		assertEquals("Error Register device", errors.get(2));
	}

	@Test
	public void serverDownFailsEveryStep() throws Exception {
		server.stop();
		// With the server stopped every request fails, so all three keys hold a message, whatever
		// its wording.
		SparseArray<String> errors = new DeviceSetup(context).register(1, "ann@example.org", "secret1");
		assertEquals(3, errors.size());
		assertTrue(errors.get(1) != null && errors.get(2) != null && errors.get(3) != null);
	}

	@Test
	public void retryStartsWithoutEarlierErrors() throws Exception {
		createAccount("ann@example.org", "secret1");
		loggedIn("ann@example.org", "secret1");
		DeviceSetup setup = new DeviceSetup(context);
		assertEquals(3, setup.register(2, "ann@example.org", "wrong1").size());
		// After a failed call the same instance returns no errors, so entries from the earlier
		// call are not kept.
		assertEquals(0, setup.register(2, "ann@example.org", "secret1").size());
	}
}
