/*
 * STAND-IN for a purchase of the Google Play in-app billing helper (see BillingHelper, also a
 * stand-in). The app never gets one from the stand-in; only a test makes one.
 */
package eu.privera.android.parentalcontrol.Service.billing.util;

public class Purchase {
    private String sku;
    //Epoch milliseconds
    private long purchaseTime;
    private String token;
    private String developerPayload;

    public Purchase(String sku, long purchaseTime, String token, String developerPayload) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
