/*
 * Checks LicenseController's expiry rule. A licence whose end has passed becomes status 0 with an
 * end in year 3000, while a running licence keeps its status and end. Status maps to state as
 * follows: 0 is unrestricted, 1 is restricted demo, and 2 is restricted but not demo. A controller
 * built from stored settings applies the rule at once and writes the fallback back. applyLicense
 * stores the status, the end and the device status.
 */
package eu.privera.android.parentalcontrol.Settings.License;

import org.joda.time.DateTime;
import org.junit.Test;

import eu.privera.android.parentalcontrol.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The expiry rule of the licence: an ended licence falls back to the free one, without end. */
public class LicenseControllerTest extends AppTest {

	@Test
	public void endedLicenceFallsBackToFreeUntilYear3000() {
		LicenseController controller = new LicenseController(context);
		for (int license = 0; license <= 2; license++) {
			// updateExpiry returns true when it fell back to the free licence, even for status 0
			// whose end has passed.
			assertTrue(controller.updateExpiry(license, new DateTime().minusMinutes(1)));
			assertEquals(0, controller.getStatus());
			assertEquals(3000, controller.getExpiry().getYear());
			assertFalse(controller.getState().isRestricted());
			assertFalse(controller.getState().isDemo());
		}
	}

	@Test
	public void runningLicenceKeepsItsTypeAndEnd() {
		LicenseController controller = new LicenseController(context);
		DateTime end = new DateTime().plusDays(30);

		// False means the end lies ahead and nothing was replaced.
		assertFalse(controller.updateExpiry(1, end));
		assertEquals(1, controller.getStatus());
		assertEquals(end, controller.getExpiry());
		assertTrue(controller.getState().isRestricted());
		assertTrue(controller.getState().isDemo());

		assertFalse(controller.updateExpiry(2, end));
		assertEquals(2, controller.getStatus());
		assertTrue(controller.getState().isRestricted());
		assertFalse(controller.getState().isDemo());

		assertFalse(controller.updateExpiry(0, end));
		assertEquals(0, controller.getStatus());
		assertFalse(controller.getState().isRestricted());
	}

	@Test
	public void storedLicenceIsCheckedOnCreation() {
		DateTime end = new DateTime().plusDays(30);
		settings().setSubscription(2);
		settings().setSubscriptionEnding(end);
		// A stored licence with thirty days left is kept as read.
		assertEquals(2, new LicenseController(context).getStatus());
		assertEquals(2, settings().getSubscription());

		settings().setSubscriptionEnding(new DateTime().minusDays(1));
		// With the stored end a day in the past, construction alone turns the licence to 0 and
		// stores the year-3000 end.
		assertEquals(0, new LicenseController(context).getStatus());
		assertEquals(0, settings().getSubscription());
		assertEquals(3000, settings().getSubscriptionEnding().getYear());
	}

	@Test
	public void appliedLicenceIsStoredWithTheDeviceStatus() {
		DateTime end = new DateTime().plusDays(30);
		new LicenseController(context).applyLicense(1, end, 0);
		assertEquals(1, settings().getSubscription());
		assertEquals(end.getMillis(), settings().getSubscriptionEnding().getMillis());
		assertEquals(0, settings().getDeviceStatus());

		// An ended licence passed to applyLicense is stored as the free one, while device status 1
		// is still stored as given.
		new LicenseController(context).applyLicense(2, new DateTime().minusDays(1), 1);
		assertEquals(0, settings().getSubscription());
		assertEquals(3000, settings().getSubscriptionEnding().getYear());
		assertEquals(1, settings().getDeviceStatus());
	}
}
