package com.fentavo.acplus.billing;

import android.app.Activity;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A store that answers, for the tests alone: the billing stand-in answers unpaid. A test that
 * registers this shadow and puts an Inventory in sStoreInventory plays a store holding it; null
 * means there is no billing service.
 */
@Implements(IabHelper.class)
public class PayingStoreShadow {
    static Inventory sStoreInventory = null;

    @Implementation
    protected void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(storeResult());
    }

    @Implementation
    protected void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IabHelper.QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(storeResult(), sStoreInventory);
    }

    @Implementation
    protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(storeResult(), sStoreInventory.getPurchase(sku));
    }

    private static IabResult storeResult() {
        return sStoreInventory == null
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "OK");
    }
}
