/*
 * Checks the licence screen opened from the parent's device list, and the upgrade screen it
 * starts, against a test server that reports no licence. Each test starts from
 * parentWithTwoChildren and treats the Refresh and Upgrade buttons turning enabled as the end of
 * the licence load. One test adds a purchase to BillingHelper's owned list and clears that list in
 * finally. Every test expects ParentalSettings' subscription to stay 0.
 */
package eu.privera.android.parentalcontrol.Parent;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

import eu.privera.android.parentalcontrol.R;
import eu.privera.android.parentalcontrol.Service.billing.util.BillingHelper;
import eu.privera.android.parentalcontrol.Service.billing.util.Purchase;
import eu.privera.android.parentalcontrol.Settings.License.LicenseParentUpgradeActivity;
import eu.privera.android.parentalcontrol.Settings.ParentalSettings;
import eu.privera.android.parentalcontrol.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account's licence, refreshed from the server, and an upgrade tried. */
public class LicenseScreensTest extends ParentTest {

	/** The licence the server reports, shown and refreshed. */
	@Test
	public void licenseIsShownAndRefreshed() throws Exception {
		SelectChildDeviceActivity list = parentWithTwoChildren();
		click(screen(list), "License");
		View update = list.findViewById(R.id.fragment_parent_child_license_button_update);
		View upgrade = list.findViewById(R.id.fragment_parent_child_license_button_upgrade);
		// Both buttons enabled marks the licence as loaded; checking before then could read the
		// screen half-filled.
		waitFor(() -> update.isEnabled() && upgrade.isEnabled());
		// The fragment's texts in screen order. With no licence, "Valid until:" has no value next
		// to it, and the date view is invisible.
		assertEquals("[Press Back to return to the menu., Version:, 1.0, License:, No license, Valid until:, Refresh, Upgrade]",
				StartApp.texts(list.findViewById(R.id.activity_select_child_device_fragment_container)).toString());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.fragment_parent_child_license_expiration_date).getVisibility());

		click(screen(list), "Refresh");
		// Waiting for Update to be enabled again lets the refresh finish before the checks.
		waitFor(update::isEnabled);
		assertNotNull(find(screen(list), "No license"));
		assertEquals(0, ParentalSettings.getInstance(context).getSubscription());

		back(list);
		assertNotNull(find(screen(list), "Child devices"));
	}

	/** A purchase the store holds but the server lacks is sent; refused, it gives no licence. */
	@Test
	public void ownedPurchaseIsSentAndRefused() throws Exception {
		SelectChildDeviceActivity list = parentWithTwoChildren();
		// The purchase is added before the licence screen opens, so the screen's load finds it.
		BillingHelper.addOwnedPurchaseForTest(new Purchase("parental_control_license", 1700000000000L, "token-1",
				UUID.randomUUID() + "SPRING24"));
		try {
			click(screen(list), "License");
			// The refusal shows up only as a log entry under this tag, so the test waits on the
			// log rather than on a screen text.
			waitFor(() -> !ShadowLog.getLogsForTag("ERROR RECEIVE LICENSE").isEmpty());
			assertEquals(0, ParentalSettings.getInstance(context).getSubscription());
			// The purchase stays pending, so no new one may be started.
			assertFalse(list.findViewById(R.id.fragment_parent_child_license_button_upgrade).isEnabled());
		} finally {
			// The purchase was added through a static call, so it stays for later tests unless it
			// is cleared here, even when an assertion above fails.
			BillingHelper.clearOwnedPurchasesForTest();
		}
	}

	/** The promo code and the purchase are both refused, and each refusal is shown. */
	@Test
	public void upgradeIsTriedAndRefused() throws Exception {
		SelectChildDeviceActivity list = parentWithTwoChildren();
		click(screen(list), "License");
		View upgrade = list.findViewById(R.id.fragment_parent_child_license_button_upgrade);
		waitFor(upgrade::isEnabled);
		click(screen(list), "Upgrade");
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(LicenseParentUpgradeActivity.class.getName(), next.getComponent().getClassName());
		// follow starts the upgrade activity from the intent that the Upgrade click queued.
		Activity activity = follow(next);
		assertTrue(activity.findViewById(R.id.activity_license_parent_upgrade_buy_button).isEnabled());

		type(screen(activity), R.id.activity_license_parent_upgrade_promo_code, "SPRING24");
		click(screen(activity), "Use promo code");
		// The server refuses the code; the refusal comes in a dialog titled "Error".
		waitFor(() -> find(dialog(), "The promo code was not accepted.") != null);
		assertNotNull(find(dialog(), "Error"));
		// Dismissing the first dialog lets dialog() find the purchase dialog next.
		ShadowDialog.getLatestDialog().dismiss();

		click(screen(activity), "Buy license");
		// The purchase dialog is checked with no wait, and its message ends with the store's
		// reason.
		assertNotNull(find(dialog(), "The purchase was not completed: Billing unavailable"));
		assertEquals(0, ParentalSettings.getInstance(context).getSubscription());
	}
}
