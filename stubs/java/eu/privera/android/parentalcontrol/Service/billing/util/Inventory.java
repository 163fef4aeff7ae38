/*
 * STAND-IN for the inventory of the Google Play in-app billing helper (see BillingHelper, also a
 * stand-in): the purchases the account owns.
 */
package eu.privera.android.parentalcontrol.Service.billing.util;

import java.util.List;

public class Inventory {
    private List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
