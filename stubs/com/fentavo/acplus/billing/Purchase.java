// Stand-in for the store's in-app billing helper (Purchase of the billing sample code). Not the
// real billing service: see IabHelper.
package com.fentavo.acplus.billing;

/**
 * One owned product. Only a test in this package makes one.
 */
public class Purchase {
    final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }
}
