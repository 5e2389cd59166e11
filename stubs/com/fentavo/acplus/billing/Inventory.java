// Stand-in for the store's in-app billing helper (Inventory of the billing sample code). Not the
// real billing service: see IabHelper.
package com.fentavo.acplus.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.mSku, purchase);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
