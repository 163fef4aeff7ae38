/*
 * STAND-IN for the exception of the Google Play in-app billing helper (see BillingHelper, also a
 * stand-in): carries the failed result.
 */
package eu.privera.android.parentalcontrol.Service.billing.util;

public class BillingException extends Exception {
    private BillingResult result;

    public BillingException(BillingResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public BillingResult getResult() {
        return result;
    }
}
