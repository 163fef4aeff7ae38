/*
 * Checks how the parent app handles a password that was changed on the server while the device
 * still holds the old one. The first test follows the app from login to the update screen, which
 * shows the account's e-mail. A wrong password there brings up the password error and keeps the
 * stored one. The right password closes the screen and stores both the password and the server's
 * change time. The second test shows that a success reply without that change time counts as a
 * server error.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The parent's home gets a "password" reply after a change elsewhere and asks again. */
public class UpdatePasswordActivityTest extends AppTest {

	@Test
	public void newPasswordIsEnteredAndStored() throws Exception {
		createAccount("ann@example.org", "secret1");
		Activity first = logIn("Parent", "ann@example.org", "secret1");
		// The server now expects the new password, while the app still has the old one stored from
		// the login above.
		server.changePassword("ann@example.org", "secret2");

		// The device list asks with the old password: the server answers "password".
		Activity list = next(first);
		Activity update = next(list);
		assertTrue(update instanceof UpdatePasswordActivity);
		assertEquals("ann@example.org",
				((TextView) update.findViewById(R.id.activity_update_password_user)).getText().toString());

		type(screen(update), R.id.activity_update_password_password, "secret3");
		click(screen(update), context.getString(R.string.activity_update_password_button));
		assertNotNull(dialogShowing(context.getString(R.string.activity_update_password_error_password)));
		// A refused password must not be saved.
		assertEquals("secret1", settings().getPassword());

		type(screen(update), R.id.activity_update_password_password, "secret2");
		click(screen(update), context.getString(R.string.activity_update_password_button));
		// The stored values are only checked once the screen is closing, which shows the accepted
		// reply has been handled.
		waitFor(update::isFinishing);
		assertEquals("secret2", settings().getPassword());
		// A fresh login with the new password reads the server's current pwdchange, so the stored
		// time must be the server's value and not one the app made up.
		long serverChange = new ServerRequests(context).login("ann@example.org", "secret2", "false").getLong("pwdchange");
		assertEquals(serverChange, settings().getPasswordChange());
	}

	@Test
	public void replyWithoutTheChangeTimeIsAnError() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Parent", "ann@example.org", "secret1");
		// From here on every request gets this bare success reply, which lacks pwdchange.
		serveOnly("{\"info\":\"success\"}");
		Activity update = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		type(screen(update), R.id.activity_update_password_password, "secret2");
		click(screen(update), context.getString(R.string.activity_update_password_button));
		assertNotNull(dialogShowing(context.getString(R.string.fragment_login_java_dialog_message_error_server_down)));
		// On this error the screen stays open so the parent can try again.
		assertFalse(update.isFinishing());
		assertEquals("secret1", settings().getPassword());
	}
}
