/*
 * Checks the mode choice on FirstTimeActivity: confirming a mode stores it and shows the login
 * form, while cancelling stores nothing and leaves the choice buttons in place.
 */
package eu.privera.android.parentalcontrol.Startup;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.privera.android.parentalcontrol.AppTest;
import eu.privera.android.parentalcontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Choosing parent or child mode on the first start. */
public class ModeSelectFragmentTest extends AppTest {

	@Test
	public void choosingAModeStoresItAndOpensLogin() {
		Activity first = chooseMode("Child");
		// Child mode is stored as 2.
		assertEquals(2, settings().getApplicationMode());
		assertNotNull(first.findViewById(R.id.fragment_login_pass));
	}

	@Test
	public void cancelKeepsTheModeChoice() {
		Activity first = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		click(screen(first), "Parent");
		click(dialog(), context.getString(R.string.cancel));
		// A cancel leaves the stored mode at 0 and shows no login form.
		assertEquals(0, settings().getApplicationMode());
		assertNull(first.findViewById(R.id.fragment_login_email));
		assertNotNull(find(screen(first), "Parent"));
	}
}
