// Stand-in for the store's in-app billing helper (IabHelper of the billing sample code), which
// talks to the store's billing service. There is no store here: setup reports billing
// unavailable (response 3) and a purchase fails with that error, so the app stays unpaid.
package com.fentavo.acplus.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Answers at once on the calling thread, with the members VersionUtils uses.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        // nothing is logged here
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(unavailable());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(unavailable(), null);
    }

    /**
     * Fails with billing unavailable.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(unavailable(), null);
    }

    /**
     * No purchase flow ever waits for an activity result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }
}
