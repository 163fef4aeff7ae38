/*
 * Checks that a logged-in child device takes a password the parent changed on the server, along
 * with its change time. The sync is reached from the home screen's resume, from the launcher's
 * licence update, or by a direct call. A reply that cannot be parsed leaves the old password in
 * place. Each test logs in as a child with the first password, so the device holds a stale one
 * before any sync runs.
 */
package eu.privera.android.parentalcontrol.Settings.Child;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.Startup.StartActivity;
import eu.privera.android.parentalcontrol.server.ServerRequests;

import static org.junit.Assert.assertEquals;

/** A child device takes the account's new password and its change time from the server. */
public class PasswordSyncerTest extends AppTest {

	/**
	 * Logs in with the new password and reads pwdchange from the reply, so the expected change
	 * time is the server's own value.
	 */
	private long serverChange(String password) throws Exception {
		return new ServerRequests(context).login("ann@example.org", password, "false").getLong("pwdchange");
	}

	@Test
	public void childHomePullsTheNewPassword() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		server.changePassword("ann@example.org", "secret2");

		Robolectric.buildActivity(TasksListActivity.class).setup(); // PasswordSyncer on resume
		long change = serverChange("secret2");
		// The sync finishes on a background thread, so the check polls until the password and the
		// change time both match.
		waitFor(() -> "secret2".equals(settings().getPassword()) && settings().getPasswordChange() == change);
	}

	@Test
	public void replyThatIsNoJsonChangesNothing() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		// From here the server answers every request with the same non-JSON body.
		serveOnly("Bad gateway");
		holdTasks();
		// The sync is started between holdTasks and runHeldTasks, so its queued work has run
		// before the password is checked.
		new PasswordSyncer(context).syncPassword();
		runHeldTasks();
		assertEquals("secret1", settings().getPassword());
	}

	@Test
	public void startLicenceUpdatePullsTheNewPassword() throws Exception {
		createAccount("ann@example.org", "secret1");
		logIn("Child", "ann@example.org", "secret1");
		server.changePassword("ann@example.org", "secret2");

		Robolectric.buildActivity(StartActivity.class).setup(); // LicenseUpdater in the background
		long change = serverChange("secret2");
		waitFor(() -> "secret2".equals(settings().getPassword()) && settings().getPasswordChange() == change);
	}
}
