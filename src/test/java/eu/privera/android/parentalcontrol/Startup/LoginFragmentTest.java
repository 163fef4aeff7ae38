/*
 * Logs in through the login form of FirstTimeActivity. A correct parent login stores the email,
 * the password and a non-empty token, then registers the device on the server with status 1. It
 * also clears the first-start flag and opens the device list. A wrong password shows the login
 * error and stays on the form. A following non-JSON reply shows the server-down message instead.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Parent.SelectChildDeviceActivity;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in to an existing account. */
public class LoginFragmentTest extends AppTest {

	@Test
	public void parentLogsInAndAddsDevice() throws Exception {
		createAccount("ann@example.org", "secret1");
		Activity first = logIn("Parent", "ann@example.org", "secret1");
		assertTrue(next(first) instanceof SelectChildDeviceActivity);
		assertEquals("ann@example.org", settings().getEmail());
		assertEquals("secret1", settings().getPassword());
		assertFalse(settings().getToken().isEmpty());
		assertEquals(1, server.deviceStatus(settings().getDevId()));
		assertFalse(settings().isFirstTimeStart());
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		createAccount("ann@example.org", "secret1");
		Activity first = chooseMode("Parent");
		type(screen(first), R.id.fragment_login_email, "ann@example.org");
		type(screen(first), R.id.fragment_login_pass, "secret2");
		click(screen(first), context.getString(R.string.fragment_login_button_login));
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_login)));
		// A refused login starts no activity and leaves the first-start flag set.
		assertNull(shadowOf(first).peekNextStartedActivity());
		assertTrue(settings().isFirstTimeStart());

		// A reply that is no JSON is not taken for the one before.
		ShadowDialog.getLatestDialog().dismiss();
		// Every later reply is this non-JSON body, so the same button now fails in a different
		// way.
		serveOnly("Bad gateway");
		click(screen(first), context.getString(R.string.fragment_login_button_login));
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
	}
}
