/*
 * STAND-IN for the result type of the Google Play in-app billing helper (see BillingHelper, also a
 * stand-in): a response code, 0 for success, and a message.
 */
package eu.privera.android.parentalcontrol.Service.billing.util;

public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
