/*
 * Stand-in for Google's in-app billing helper (com.android.vending.billing.util). The real
 * inventory comes from the Play Store's billing service, which can't run here; this stand-in's
 * IabHelper fills it with the purchases it holds as owned and not yet consumed.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
