/*
 * STAND-IN for the Google Play in-app billing helper that the app uses (setup, inventory query and
 * purchase flow). Google Play billing is not part of this build, so this plain stand-in answers as
 * an account that has paid nothing: setup succeeds, the inventory holds no purchase and every
 * purchase flow fails with "Billing unavailable". Only a test may add an owned purchase, through
 * addOwnedPurchaseForTest.
 */
package eu.privera.android.parentalcontrol.Service.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    private static final String tag = "BillingHelper";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    //Purchases the stand-in account owns; app code never adds any
    private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private boolean debugLogging = false;
    private boolean setupDone = false;

    /**
     * Called once setup has finished
     */
    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * Called once a purchase flow has finished; purchase is null when it failed
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Always succeeds; the listener is called before this returns.
     */
    public void startSetup(BillingSetupListener listener) {
        setupDone = true;
        logDebug("Setup finished.");
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    /**
     * @return the owned purchases, none unless a test added some
     * @throws BillingException when setup has not finished or the helper is disposed
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws BillingException {
        if (!setupDone) {
            throw new BillingException(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing helper is not set up."));
        }
        List<Purchase> purchases;
        synchronized (ownedPurchases) {
            purchases = new ArrayList<Purchase>(ownedPurchases);
        }
        logDebug("Inventory holds " + purchases.size() + " purchase(s).");
        return new Inventory(purchases);
    }

    /**
     * Never buys: the listener is called before this returns with a failed result and no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
        logDebug("Purchase of " + sku + " refused.");
        listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
    }

    /**
     * No purchase screen is ever opened, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        logDebug("Disposed.");
    }

    /**
     * For tests only: makes the account own this purchase, so queryInventory returns it.
     */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /**
     * For tests only: the account owns nothing again.
     */
    public static void clearOwnedPurchasesForTest() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(tag, message);
        }
    }
}
