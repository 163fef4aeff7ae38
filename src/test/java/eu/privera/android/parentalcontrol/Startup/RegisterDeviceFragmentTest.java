/*
 * Checks the device-naming step a child sees after logging in. An invalid name shows the length
 * message, starts nothing and leaves the name on the server empty. A valid name is sent to the
 * server and opens the child home. The static isValidName rule accepts two to twenty-five letters,
 * digits or underscores.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.Child.TasksListActivity;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Naming the child device after the child logged in, and the name rule it checks. */
public class RegisterDeviceFragmentTest extends AppTest {

	@Test
	public void childNamesTheDevice() throws Exception {
		createAccount("ann@example.org", "secret1");
		Activity first = logIn("Child", "ann@example.org", "secret1");
		long devId = settings().getDevId();

		nameDevice(first, "Tom phone");
		TextView error = (TextView) first.findViewById(R.id.fragment_startup_devname_register_label_error);
		// The space alone makes this name invalid, yet the length message is the one shown.
		assertEquals(context.getString(R.string.fragment_startup_devname_dialog_message_error_name_length),
				error.getText().toString());
		assertNull(shadowOf(first).peekNextStartedActivity());
		assertEquals("", server.deviceName(devId));

		nameDevice(first, "Tom_phone");
		assertTrue(next(first) instanceof TasksListActivity);
		assertEquals("Tom_phone", server.deviceName(devId));
		// The error label is cleared once a valid name is accepted.
		assertEquals("", error.getText().toString());
	}

	@Test
	public void namesOf2To25LettersDigitsOrUnderscoresAreAccepted() {
		// Bounds: "ab" has 2 characters and the last name has 25.
		for (String name : new String[]{"ab", "Tom_phone", "tablet2", "__", "a234567890123456789012345"}) {
			assertTrue(name, RegisterDeviceFragment.isValidName(name));
		}
	}

	@Test
	public void otherNamesAreRefused() {
		// Refused: empty, 1 and 26 characters, a space, a hyphen, accented letters, a dot and a
		// leading space.
		for (String name : new String[]{"", "a", "a2345678901234567890123456", "Tom phone", "Tom-phone",
				"Tomáš", "tab.2", " ab"}) {
			assertFalse(name, RegisterDeviceFragment.isValidName(name));
		}
	}
}
